/*
 * Renders Suspension items as Compose list cells. Each row shows the item's title and subtitle in
 * a divided cell and reports taps through onSuspensionItemClicked, which the owning screen
 * assigns.
 */
package normezo.suspensions.list

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleOwner
import app.core.AppDimens
import app.models.Suspension
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import nl.fentevex.base.screens.base.BaseListScreenView
import app.ui.compose.DefaultListCellTitleSubtitle

class SuspensionListView(context: Context, lifecycleOwner: LifecycleOwner) : BaseListScreenView<Any>(context, lifecycleOwner) {

	var onSuspensionItemClicked: ((Suspension) -> Unit) = {}

	@Composable
	override fun renderItem(index: Int) {
		// An index past the end renders nothing.
		val item = items.getOrNull(index) as Suspension? ?: return

		// Only the first row gets the top shadow and only the last gets the bottom one, so a
		// single row gets both.
		ListCellWithDivider(showTopShadow = index == 0, showBottomShadow = index == items.lastIndex) {
			DefaultListCell(onClick = { onSuspensionItemClicked(item) }, leading = null, trailing = null, middleContent = { DefaultListCellTitleSubtitle(title = item.title, subtitle = item.subtitle) }, verticalPadding = AppDimens.cellPadding)
		}
	}
}
