/*
 * The PagerState is the only shared state, and the bar stores no selection of its own. A tapped
 * tab therefore becomes selected only once the pager's current page changes. Tab i is tied to page
 * i, so items must follow page order.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.pagerTabIndicatorOffset
import kotlinx.coroutines.launch
import ui.theme.AppTheme

/**
 * Fixed tab row over a pager: the indicator follows the pager while swiping, and a tap scrolls the
 * pager to that tab. A tab with unread items shows their count beside its title.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun ZMTopTabBar(modifier: Modifier = Modifier, items: List<ZMTopTabBarItem>, pagerState: PagerState) {
    // Tab taps launch the page animation in this composition's scope, which is cancelled when the
    // bar leaves the composition.
    val scope = rememberCoroutineScope()
    // The empty divider lambda removes the row's default divider line.
    TabRow(
        selectedTabIndex = pagerState.currentPage,
        modifier = modifier,
        backgroundColor = AppTheme.colors.topBar,
        contentColor = AppTheme.colors.topBarContent,
        indicator = { tabPositions ->
            TabRowDefaults.Indicator(Modifier.pagerTabIndicatorOffset(pagerState, tabPositions))
        },
        divider = {}
    ) {
        items.forEachIndexed { index, item ->
            Tab(
                selected = pagerState.currentPage == index,
                onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Fixed tabs share the row's width, so a long title is cut to one line
                        // with an ellipsis.
                        Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = AppTheme.typography.label)
                        // A count of zero or less shows neither the badge nor the gap before it.
                        if (item.unreadCount > 0) {
                            horizontalSpacer(5.dp)
                            // CircleShape on a box that is not square rounds its ends, so a
                            // one-digit count looks like a dot and longer counts look like a pill.
                            Text(
                                item.unreadCount.toString(),
                                modifier = Modifier
                                    .background(AppTheme.colors.secondary, CircleShape)
                                    .padding(horizontal = 5.dp),
                                color = AppTheme.colors.onSecondary,
                                style = AppTheme.typography.iconLabel
                            )
                        }
                    }
                }
            )
        }
    }
}
