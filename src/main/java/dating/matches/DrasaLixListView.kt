/*
 * Draws each match as a row with its image, its title and a localized match date, plus a divider.
 * It also provides the text shown when the list is empty.
 */
package dating.matches

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.formatLocalizedDateInZone
import app.match.DrasaLix
import app.main.StringIds
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellImage
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.util.getStringResource
import nl.fentevex.base.screens.base.BaseListScreenView

/**
 * The view which shows the dating matches
 */
class DrasaLixListView (context: Context, lifecycleOwner: LifecycleOwner)
	: BaseListScreenView<DrasaLix>(context, lifecycleOwner) {

	override val emptyListText: String get() = getStringResource(context, StringIds.datingMatchesEmpty)

	@Composable
	override fun renderItem(index: Int) {
		// If the index is out of range, nothing is drawn for that slot.
		items.getOrNull(index)?.let { dateMatch ->
			ListCellWithDivider(
				showTopShadow = false,
				showBottomShadow = index == items.lastIndex
			) {
				DefaultListCell(
					onClick = { onItemClicked(dateMatch) },
					leading = {
						ListCellImage(
							imageUrl = dateMatch.imageUrl
						)
					},
					middleContent = {
						ListCellTitleSubtitle(
							title = dateMatch.title,
							subtitle = stringResource(StringIds.drasaLixDate,
								dateMatch.matchDate.formatLocalizedDateInZone()
							)
						)
					}
				)
			}
		}
	}
}
