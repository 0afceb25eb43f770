/*
 * Extends a text page screen so that a bulletin header can be drawn above the inherited page
 * title. The item lives in Compose state, so assigning it makes renderTitleHeader recompose with
 * the new bulletin. The click callbacks start as no-ops; the owner of the view sets them, and the
 * header reads them when clicked.
 */
package app.bulletin2

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import nl.fentevex.base.screens.textpage.TextPageScreenView
import ui.theme.AppTheme
import app.core.AppDimens
import app.ixvario.model.Member

open class BulletinItemDetailView(context: Context, lifecycleOwner: LifecycleOwner) : TextPageScreenView(context, lifecycleOwner, true) {

    /**
     * Backing Compose state; reads of item inside renderTitleHeader subscribe to it, so a later
     * assignment triggers a redraw.
     */
    private val itemState = mutableStateOf<Bulletin?>(null)
    var item: Bulletin?
        get() = itemState.value
        set(value) {
            itemState.value = value
        }

    /**
     * Receives the current item's owner, not the whole bulletin.
     */
    var onHeaderClicked: (Bulletin.Owner) -> Unit = { }
    var onDeleteClicked: () -> Unit = { }
    /**
     * Fires only when the shown item has a non-null user; otherwise an author click does nothing.
     */
    var onAuthorClicked: (Member) -> Unit = { }

    @Composable
    override fun renderTitleHeader() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = AppDimens.horizontalPadding(), end = AppDimens.horizontalPadding(), top = 18.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // While item is null, the header is skipped and only the spacer and the title render.
            item?.let { item ->
                BulletinItemHeader(
                    item = item,
                    onHeaderClicked = { onHeaderClicked(item.owner) },
                    onDeleteClicked = { onDeleteClicked() },
                    onAuthorClicked = { item.user?.let { onAuthorClicked(it) } }
                )
            }
            // The fixed 15dp gap appears even without a header, so the title keeps the same
            // offset.
            Spacer(Modifier.height(15.dp))
            Text(text = title, style = AppTheme.typography.title)
        }
    }
}
