/*
 * Compose list view that draws each category as a title-only row with a checkmark. A tapped row is
 * passed to the picker's onItemClicked handler.
 */
package app.bulletin2

import android.content.Context
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.picker.PickerScreenView
import app.ui.compose.ImageTextSubtitleCellWithDivider

class BulletinCategoryScreenView(context:Context, lifecycleOwner:LifecycleOwner):PickerScreenView(context,lifecycleOwner)
{
    private fun notifyItemClicked(bulletinCategory:BulletinCategory)
    {
        onItemClicked.invoke(bulletinCategory)
    }

	@Composable
 	override fun renderItem(indexInList:Int)
 	{
	    val item = items[indexInList] as BulletinCategory
	    
		// A row is checked when any selected item has the same id, so a different instance with
		// that id still counts. The divider flag is true only for the last row.
		ImageTextSubtitleCellWithDivider(Modifier.height(60.dp),false,title = item.title,hasBottomDivider = indexInList == items.lastIndex,showCheckmark = true,checked = selectedItems.any{it.id == item.id},hideImage = true) {notifyItemClicked(item)}
	}
}
