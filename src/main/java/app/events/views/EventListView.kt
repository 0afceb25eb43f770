/*
 * Renders a page's keyed list state as a lazy list of event rows and section headers, and hands
 * the page's list state and empty-state content to ZMLazyList. Every item must implement
 * KeyedListAdapter.Keyed, because its key is read by a cast. Selection items become divided event
 * cells, with shadows at the start and end of a section, whose clicks go to page.onItemSelected.
 * Header items become section headers.
 */
package app.events.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.events.NormezoEvent
import app.ui.compose.KeyedListAdapter
import app.ui.compose.KeyedListAdapter.HeaderItem
import app.ui.compose.KeyedListAdapter.SelectionItem
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyList

@Composable
fun NormezoEventListView(
    page: EventListBase,
    extraBottomPadding: Dp = 0.dp,
    emptyContent: @Composable () -> Unit = {},
) {
    // The bottom padding is largeSpacing plus extraBottomPadding, so passing 56.dp leaves
    // largeSpacing + 56.dp under the last row.
    ZMLazyList(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(bottom = AppDimens.largeSpacing + extraBottomPadding),
        viewModel = page.listState,
        itemsViews = {
            val listItems = page.listState.items2
            items(listItems, key = { (it as KeyedListAdapter.Keyed).key }) { item ->
                // The header at the top of the list gets the larger top spacing.
                val isFirst = remember(item, page.listState.items2.toList()) {
                    // Identity rather than equality means only that exact first instance counts;
                    // keying on a toList copy recomputes this when the list's contents change.
                    page.listState.items2.firstOrNull() === item
                }
                // Items that are neither selection nor header items render nothing; each event
                // cell gets an onClick, so its chevron appears by default.
                when (item) {
                    is SelectionItem -> ListCellWithDivider(
                        showTopShadow = item.isFirstInSection,
                        showBottomShadow = item.isLastInSection,
                    ) {
                        // Every selection item in this list is expected to hold a NormezoEvent;
                        // any other value throws ClassCastException here.
                        NormezoEventListItemCell(
                            normezoEvent = item.value as NormezoEvent,
                            onClick = remember(page) { { page.onItemSelected(it) } },
                        )
                    }
                    is HeaderItem -> ListSectionHeader(
                        title = item.title,
                        padding = if (isFirst) AppDimens.largeSpacing else AppDimens.defaultSpacing,
                    )
                }
            }
        },
        emptyContent = emptyContent,
    )
}
