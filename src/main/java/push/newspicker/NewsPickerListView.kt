/*
 * Draws each news entry as a checkable image cell in the picker list. A row counts as checked when
 * an item in selectedItems has the same id, and tapping a row hands the item back through
 * onItemClicked.
 */
package push.newspicker

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleOwner
import app.picker.PickerScreenView
import app.ui.compose.ImageTextSubtitleCellWithDivider
import news.NewsItem

/**
 * List view of [NewsPickerScreen] that renders one cell per news item.
 */
class NewsPickerListView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : PickerScreenView(context, lifecycleOwner) {

    @Composable
    override fun renderItem(index: Int) {
        // The cast expects every entry in items to be a NewsItem; any other type throws
        // ClassCastException.
        val item = items[index] as NewsItem
        val selected = selectedItems.any { it.id == item.id }
        // Only the final row gets a bottom divider; with 5 items that is index 4.
        val isLast = index == items.lastIndex
        val onClick = { onItemClicked(item) }
        ImageTextSubtitleCellWithDivider(
            onClick = onClick,
            image = item.imageUrl,
            title = item.title,
            showCheckmark = true,
            checked = selected,
            hasDivider = false,
            hasBottomDivider = isLast
        )
    }
}
