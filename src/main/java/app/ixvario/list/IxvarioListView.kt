/*
 * Draws the list screen in Compose: a single-line title bar with back and search buttons, then one
 * image, heading and subtitle cell per item. The presenter supplies the search action, while item
 * clicks and back presses go to callbacks inherited from the base view. Bottom spacing comes from
 * one shared state value that is read as content padding and handed to the navigation-bar and
 * keyboard padding modifier.
 */
package app.ixvario.list

import ixvario.screen.IxvarioItem
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.backButton
import app.ui.compose.NavigationSearchButton
import nl.fentevex.base.screens.base.BaseListScreenView
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.NavigationBackButton

class IxvarioListView(context: Context, lifecycleOwner: LifecycleOwner) :
    BaseListScreenView<IxvarioItem>(context, lifecycleOwner) {

    /**
     * Starts as a no-op, so the search button does nothing until the presenter assigns it in
     * onCreate.
     */
    var onSearchActionClicked: () -> Unit = { }

    /**
     * Reads the same state object that lazyListModifier passes to the padding helper, so its
     * current value becomes space under the last row.
     */
    @Composable
    override fun lazyListContentPadding() =
        PaddingValues(bottom = extraBottomPadding.value)

    override fun Modifier.lazyListModifier() =
        paddingBottomNavigationBarsWithImeComparedToWindow(extraBottomPadding)

    /**
     * Starts at 0.dp, which means no extra space.
     */
    val extraBottomPadding = mutableStateOf(0.dp)

    @Composable
    override fun renderTopBar() = topAppBarAndStatusBar(
        title = { Text(title, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) },
        navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked.invoke() }) },
        actions = { NavigationSearchButton(onClick = { onSearchActionClicked.invoke() }) },
    )

    /**
     * No row gets a top divider. Only the last row gets a bottom divider, so with 3 items only
     * index 2 draws one.
     */
    @Composable
    override fun renderItem(index: Int) {
        val item = items[index]
        val lastItem = index == items.lastIndex
        ImageTextSubtitleCellWithDivider(
            hideImage = false,
            image = item.imageUri,
            title = item.heading,
            subtitle = item.subtitle,
            hasDivider = false, hasBottomDivider = lastItem,
            onClick = { onItemClicked.invoke(item) },
        )
    }
}
