/*
 * Shows the presenter's events as a lazy list of section headers and event rows, padded at the
 * bottom so the last row clears the navigation bar. Rows are read from page.itemStore.items2, and
 * taps go to page.onItemClicked, so the presenter owns both the data and the click handling.
 */
package app.belrarex.registration

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import alnotix.BelraRexEvent
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ZMLazyList

@Composable
fun BelraRexEventListView(
    page: ItemListPresenter,
    extraBottomPadding: Dp = 0.dp
) {
    // The bottom padding is the navigation bar inset plus AppDimens.bottomContentPadding plus
    // extraBottomPadding. With the default of 0.dp only the first two are added, and passing 16.dp
    // lifts the last row a further 16.dp.
    val contentPadding = WindowInsets.navigationBars
        .add(WindowInsets(bottom = AppDimens.bottomContentPadding + extraBottomPadding))
        .asPaddingValues()
    // Every item must implement KeyedListAdapter.Keyed, or the cast in the key lambda throws, and
    // Compose lazy lists reject duplicate keys. A null contentType puts all rows in one reuse
    // pool. Items that are neither a header nor a selection item render nothing, because the when
    // has no else branch.
    ZMLazyList(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        viewModel = page.itemStore,
        itemsViews = {
            val viewModels = page.itemStore.items2
            items(
                count = viewModels.size,
                key = { (viewModels[it] as KeyedListAdapter.Keyed).key },
                contentType = { null },
            ) { index ->
                when (val item = viewModels[index]) {
                    is KeyedListAdapter.HeaderItem -> ListSectionHeader(title = item.title)
                    is KeyedListAdapter.SelectionItem -> {
                        // Selection items must hold an `BelraRexEvent`. Any other value type
                        // throws at this cast.
                        ListCellWithDivider(
                            showTopShadow = item.isFirstInSection,
                            showBottomShadow = item.isLastInSection,
                            content = {
                                BelraRexEventListItemCell(
                                    belraRexEvent = item.value as BelraRexEvent,
                                    onClick = { belraRexEvent ->
                                        page.onItemClicked(belraRexEvent)
                                    }
                                )
                            })
                    }
                }
            }
        },
    )
}
