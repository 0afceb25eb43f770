/*
 * Shows viewModel.items in a lazy column whose rows call viewModel.callback with their deal when
 * tapped. An empty text is placed over the list when there are no items. Rows are keyed through
 * dealKey, so they keep their identity when the list changes.
 */
package app.deals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.promo.PromoItem
import app.ui.compose.EmptyText
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.ScrollToTopOnItemsChange

/**
 * List page that shows the [PromoItem]s of a [CategoryViewModel].
 */
@Composable
fun DealsListPage(viewModel: CategoryViewModel) {
    val listState = rememberLazyListState()
    ScrollToTopOnItemsChange(listState, viewModel.items.toList())

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            populateList(viewModel)
        }

        // Drawn after the LazyColumn in the same Box, so the empty text sits on top of the empty
        // list.
        if (viewModel.items.isEmpty()) {
            EmptyText(Modifier)
        }
    }
}

/**
 * Only the last row loses its divider, because each item is compared with the list's last element.
 * With three items, only index 2 gets hasDivider false; any item equal to the last one also loses
 * it.
 */
private fun LazyListScope.populateList(viewModel: CategoryViewModel) {
    val items = viewModel.items
    items(
        count = items.size,
        key = { dealKey(items[it]) },
        contentType = { null },
        itemContent = { index ->
            val item = items[index]
            val title = item.title
            val description = item.subtitle
            val imageUrl = item.image
            val isLatest = item == viewModel.items.lastOrNull()
            ImageTextSubtitleCellWithDivider(
                image = imageUrl,
                title = title,
                subtitle = description,
                hasDivider = !isLatest,
            ) { viewModel.callback(item) }
        }
    )
}

/**
 * Lazy list keys must be unique across rows, so deals without an id are told apart only by their
 * title.
 */
private fun dealKey(item: PromoItem): Any {
    return item.id ?: item.title
}
