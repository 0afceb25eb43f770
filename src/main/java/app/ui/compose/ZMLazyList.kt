package app.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.main.StringIds
import ui.theme.AppTheme
import app.compose.extensions.animateScrollToItemIfNeeded
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

/**
 * ZMLazyList contains reusable composables built on top of [LazyColumn]
 * customizable with the parameters specified in the functions.
 *
 */

/**
 * Renders a [LazyColumn] with one cell per item of [items], wrapped in a pull to refresh container.
 *
 * @param modifier the [Modifier] for the container of the list.
 * @param contentPadding the padding to apply around the [LazyColumn] content.
 * @param lazyListState the [LazyListState].
 * @param items the items of the list.
 * @param enabled whether the pull to refresh gesture is enabled.
 * @param isRefreshing the flag to indicate when the list is being refreshed.
 * @param onRefresh the on refresh callback.
 * @param isLoadingMore the flag to indicate when more items are being loaded.
 * @param onShouldLoadMore called when the last item of the list is reached; no observer when null.
 * @param verticalArrangement the vertical arrangement.
 * @param showEmpty the flag to indicate if the empty content is shown.
 * @param listItemCell the cell of the item at the given index.
 * @param emptyContent the content view to be shown when it is empty.
 * @param loadMoreContent the view to be shown when loading more items of the list.
 */
@Composable
fun ZMLazyList(
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(),
  lazyListState: LazyListState = rememberLazyListState(),
  items: List<*>,
  enabled: Boolean = true,
  isRefreshing: Boolean = false,
  onRefresh: () -> Unit = {},
  isLoadingMore: Boolean = false,
  onShouldLoadMore: (() -> Unit)? = null,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  showEmpty: Boolean = items.isEmpty() && !isRefreshing,
  listItemCell: @Composable (Int) -> Unit,
  emptyContent: @Composable () -> Unit = { ZMLazyListEmptyView() },
  loadMoreContent: @Composable () -> Unit = { ZMLazyListLoadMoreView() }
) {
  Box(modifier = modifier) {
    SwipeRefresh(
      state = rememberSwipeRefreshState(isRefreshing),
      onRefresh = { onRefresh() },
      swipeEnabled = enabled
    ) {
      if (onShouldLoadMore != null) {
        // The threshold is the last real item's index. With an empty list lastIndex is -1, so
        // every visible index passes and only the scroll direction gates the call.
        ZMLazyListShouldLoadMore(lazyListState, items.lastIndex, onShouldLoadMore)
      }
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement
      ) {
        // Cells take indices 0 to size - 1, so the load more row always sits at index size, after
        // the threshold item.
        items(items.size) { index ->
          listItemCell(index)
        }
        // This row is added even when the list is empty. The other overload adds its load more
        // content only when the list is not empty.
        item {
          // On exit the row shrinks as well as fades, so the list closes the gap instead of
          // keeping blank space.
          AnimatedVisibility(
            visible = isLoadingMore,
            enter = fadeIn(),
            exit = shrinkVertically() + fadeOut()
          ) {
            loadMoreContent()
          }
        }
      }
      // With the default showEmpty it stays hidden while refreshing. The LazyColumn remains
      // composed underneath.
      if (showEmpty) {
        emptyContent()
      }
    }
  }
}

/**
 * Renders the list from the ViewModel.
 *
 * @param modifier the [Modifier] for the container of the list.
 * @param contentPadding the padding to apply around the [LazyColumn] content.
 * @param lazyListState the [LazyListState].
 * @param enabled whether the items of the [viewModel] are observed together with the [lazyListState].
 * @param viewModel the [LazyListViewModel].
 * @param itemsViews the LazyColumn's items.
 * @param emptyContent the content view to be shown when it is empty.
 * @param loadMoreContent the views to be shown when loading more items of the list.
 */
@Composable
fun ZMLazyList(
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(),
  lazyListState: LazyListState = rememberLazyListState(),
  enabled: Boolean = true,
  viewModel: LazyListViewModel,
  itemsViews: LazyListScope.() -> Unit,
  emptyContent: @Composable () -> Unit = { ZMLazyListEmptyView() },
  loadMoreContent: LazyListScope.(Boolean) -> Unit = { ZMLazyListAnimatedLoadMoreView(it) }
) {
  lazyListState.animateScrollToItemIfNeeded(viewModel.scrollIndex)
  // The scroll request is always observed. Item changes are observed only when enabled.
  if (enabled) {
    ScrollToTopOnItemsChange(lazyListState, viewModel.items.toList())
  }
  // onShouldLoadMore is never null here, so the observer is always attached at the last item. The
  // spinner follows isRefreshing (more pages may follow), not an in-flight load.
  ZMLazyList(
    modifier = modifier,
    contentPadding = contentPadding,
    lazyListState = lazyListState,
    isRefreshing = viewModel.isRefreshing,
    onRefresh = { viewModel.onRefresh() },
    firstVisibleIndex = viewModel.itemCount - 1,
    isLoadingMore = viewModel.isRefreshing,
    onShouldLoadMore = { viewModel.onLoadMore() },
    isEmpty = viewModel.isItemsEmpty(),
    itemsViews = itemsViews,
    emptyContent = emptyContent,
    loadMoreContent = loadMoreContent
  )
}

/**
 * Renders the [LazyColumn] wrapped in a pull to refresh container and monitors the list scroll state.
 *
 * @param modifier the [Modifier] for the container of the list.
 * @param contentPadding the padding to apply around the [LazyColumn] content.
 * @param lazyListState the [LazyListState].
 * @param verticalArrangement the vertical arrangement.
 * @param enabled whether the pull to refresh gesture is enabled.
 * @param isRefreshing the flag to indicate when the list is being refreshed.
 * @param onRefresh the on refresh callback.
 * @param firstVisibleIndex the LazyColumn's item index from which the observer starts listening to the load more events.
 * @param isLoadingMore the flag passed to [loadMoreContent].
 * @param onShouldLoadMore the list scroll observer; no observer when null.
 * @param isEmpty the flag to indicate that the list has no items.
 * @param showEmpty the flag to indicate if the empty content is shown.
 * @param itemsViews the LazyColumn's items.
 * @param emptyContent the content view to be shown when it is empty.
 * @param loadMoreContent the views added after the items when the list is not empty.
 */
@Composable
fun ZMLazyList(
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(),
  lazyListState: LazyListState = rememberLazyListState(),
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  enabled: Boolean = true,
  isRefreshing: Boolean = false,
  onRefresh: () -> Unit = {},
  firstVisibleIndex: Int,
  isLoadingMore: Boolean = false,
  onShouldLoadMore: (() -> Unit)? = null,
  isEmpty: Boolean,
  showEmpty: Boolean = isEmpty && !isRefreshing,
  itemsViews: LazyListScope.() -> Unit,
  emptyContent: @Composable () -> Unit = { ZMLazyListEmptyView() },
  loadMoreContent: LazyListScope.(Boolean) -> Unit = { ZMLazyListAnimatedLoadMoreView(it) }
) {
  Box(modifier = modifier) {
    SwipeRefresh(
      state = rememberSwipeRefreshState(isRefreshing),
      onRefresh = { onRefresh() },
      swipeEnabled = enabled
    ) {
      if (onShouldLoadMore != null) {
        ZMLazyListShouldLoadMore(lazyListState, firstVisibleIndex, onShouldLoadMore)
      }
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement
      ) {
        itemsViews()
        // Keeps an empty list free of rows besides itemsViews, so the load more row never appears
        // alone above the empty content.
        if (!isEmpty) {
          loadMoreContent(isLoadingMore)
        }
      }
      // emptyContent is drawn in addition to the LazyColumn, not in its place, so the list and its
      // state stay in composition. With the default showEmpty it stays hidden while a refresh
      // runs.
      if (showEmpty) {
        emptyContent()
      }
    }
  }
}

/**
 * Observes when the LazyColumn should load more items, starting from a given index.
 *
 * Calls [onShouldLoadMore] when the last visible item reached [firstVisibleIndex] while scrolling forward.
 *
 * @param lazyListState the [LazyListState].
 * @param firstVisibleIndex The LazyColumn's item index from which the observer starts listening to the load more events.
 * @param onShouldLoadMore the callback to load more items.
 * @param onRefresh the callback receiving the current [Dimensions] of the list.
 */
@Composable
fun ZMLazyListShouldLoadMore(
  lazyListState: LazyListState,
  firstVisibleIndex: Int,
  onShouldLoadMore: () -> Unit,
  onRefresh: (Dimensions) -> Unit = {}
) {
  // Keyed by lazyListState, so passing a different state starts a fresh observer with no recorded
  // scroll history.
  val scrollObserver = remember(lazyListState) { LazyListScrollState(lazyListState) }
  // The observer's values are read before recordScrollPosition(), so this check sees the scroll state from the
  // previous update. This runs on every recomposition, so onShouldLoadMore can fire on each pass
  // while the condition holds.
  if (scrollObserver.getLastVisibleIndex() >= firstVisibleIndex && scrollObserver.getScrollDirection() > 0) {
    onShouldLoadMore()
  }
  // Runs after the check, so the next recomposition compares against the state recorded here.
  scrollObserver.recordScrollPosition()
  // Called after recordScrollPosition(), so it receives the position just recorded.
  onRefresh(scrollObserver.getScrollTracker())
}

/**
 * Observes when the LazyColumn should load more items of the [listViewModel], starting from a given index.
 *
 * @param listViewModel the [LazyListViewModel].
 * @param lazyListState the [LazyListState].
 * @param firstVisibleIndex The LazyColumn's item index from which the observer starts listening to the load more events.
 * @param onRefresh the callback receiving the current [Dimensions] of the list.
 */
@Composable
fun ZMLazyListShouldLoadMore(
  listViewModel: LazyListViewModel,
  lazyListState: LazyListState,
  firstVisibleIndex: Int = remember(listViewModel.items.toList()) { listViewModel.itemCount - 1 },
  onRefresh: (Dimensions) -> Unit = {}
) {
  // The observer is composed only while isRefreshing (more pages may follow) holds. When it turns
  // false, the remembered observer is dropped and a new one starts later. The default threshold is
  // recomputed only when the items change.
  if (listViewModel.isRefreshing) {
    ZMLazyListShouldLoadMore(lazyListState, firstVisibleIndex, { listViewModel.onLoadMore() }, onRefresh)
  }
}

/**
 * Show the Empty View.
 *
 * @param modifier the [Modifier].
 * @param text the empty text message.
 */
@Composable
fun ZMLazyListEmptyView(modifier: Modifier = Modifier, text: String = stringResource(id = StringIds.list_empty)) {
  Box(modifier = modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.Center) {
    EmptyText(Modifier.fillMaxWidth(), text)
  }
}

/**
 * Adds the Load More View as an animated list item.
 *
 * @param visible whether the Load More View is shown.
 */
fun LazyListScope.ZMLazyListAnimatedLoadMoreView(visible: Boolean) {
  // The fixed key gives the row a stable identity across updates. LazyColumn rejects duplicate
  // keys, so this may be added only once per list.
  item(key = "loadMoreView") {
    AnimatedVisibility(
      visible = visible,
      enter = fadeIn(),
      exit = shrinkVertically() + fadeOut()
    ) {
      ZMLazyListLoadMoreView()
    }
  }
}

/**
 * Show the Load More View.
 */
@Composable
fun ZMLazyListLoadMoreView() {
  Box(modifier = Modifier.fillMaxWidth().padding(15.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = AppTheme.colors.primary)
  }
}

@Composable
fun showLoadMoreView() = ZMLazyListLoadMoreView()
