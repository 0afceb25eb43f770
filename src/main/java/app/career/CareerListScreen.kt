package app.career

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.compose.EmptyText
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.scrollToTopOnItemsChange

@Composable
fun CareerListPage(viewModel: CareerListViewModel) {
    val listState = rememberLazyListState()
    // Passes a fresh list built from the current items on each composition.
    scrollToTopOnItemsChange(listState, viewModel.items.toList())

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // Item ids must be unique; Compose rejects duplicate keys in a LazyColumn.
            items(viewModel.items, key = { it.id }) { item ->
                val selected = (item == viewModel.items.firstOrNull())
                ImageTextSubtitleCellWithDivider(
                    rounded = false,
                    imageUrl = item.image,
                    title = item.title,
                    title2 = item.subtitle,
                    selected = selected
                ) {
                    viewModel.onItemSelected(item)
                }
            }
        }

        // Drawn over the list inside the Box, so it shows only while there are no items.
        if (viewModel.items.isEmpty()) {
            EmptyText(Modifier)
        }
    }
}
