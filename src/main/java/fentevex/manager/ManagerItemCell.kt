/*
 * Draws each manager entry as a full-width white row holding a clickable text cell. Rows are
 * separated by inset dividers, and only the final row gets a bottom shadow instead of a divider.
 */
package fentevex.manager

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.conditional
import app.compose.extensions.shadowWithGravity
import app.core.AppDimens
import app.ui.compose.textListCell
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import nl.fentevex.base.screens.base.BaseListScreenView
import ui.theme.AppTheme

class ManagerItemCell(context: Context, lifecycleOwner: LifecycleOwner) : BaseListScreenView<Any>(context, lifecycleOwner) {

    @Composable
    override fun renderItem(index : Int) {
        // The list is typed as Any, so this cast requires every element to be a ManagerItem; any
        // other element throws ClassCastException.
        val item = items[index] as ManagerItem
        // the last cell gets a shadow along its bottom edge
        val modifier = Modifier
            .fillMaxWidth()
            .conditional(index == items.lastIndex) { shadowWithGravity(VerticalAlignment.BOTTOM) }
            .background(Color.White)

        Column(modifier = modifier) {
            // A click forwards the whole item, not its index, to the base view's onItemClicked.
            textListCell(
                title = item.title,
                onClick = { onItemClicked(item)},
            )
            // Dividers sit only between rows: with three items, rows 0 and 1 get one and row 2
            // gets the shadow.
            if (index != items.lastIndex) Divider(
                color = AppTheme.colors.background,
                modifier = Modifier.padding(horizontal = AppDimens.dimension5)
            )
        }
    }
}
