/*
 * Binds the pager the same way as ZMTopTabBar but on a scrollable row and without unread badges:
 * the selection comes from the pager's current page, and tab i stands for page i.
 */
package app.ui.compose

import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Tab
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.pagerTabIndicatorOffset
import kotlinx.coroutines.launch
import ui.theme.AppTheme

/**
 * ZMTopTabBar for more tabs than fit the width: the row scrolls, the indicator follows the pager
 * and a tap scrolls the pager to that tab.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun ZMTopTabBarScrollable(modifier: Modifier = Modifier, items: List<ZMTopTabBarItem>, pagerState: PagerState) {
    // The scroll started by a tab tap runs in this scope and is cancelled along with the
    // composition.
    val scope = rememberCoroutineScope()
    // Unlike TabRow, this row does not force tabs to equal widths, and it scrolls when they are
    // wider than the row.
    ScrollableTabRow(
        selectedTabIndex = pagerState.currentPage,
        modifier = modifier,
        backgroundColor = AppTheme.colors.topBar,
        contentColor = AppTheme.colors.topBarContent,
        indicator = { tabPositions ->
            TabRowDefaults.Indicator(Modifier.pagerTabIndicatorOffset(pagerState, tabPositions))
        },
        divider = {}
    ) {
        // Each item's position is its page index, so reordering items changes which page each tab
        // opens.
        items.forEachIndexed { index, item ->
            Tab(
                selected = pagerState.currentPage == index,
                onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                text = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = AppTheme.typography.label) }
            )
        }
    }
}
