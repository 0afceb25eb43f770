/*
 * Base for screens that show a paged list of T and load more as the user scrolls.
 * installInsetsListener wires the list view's back, refresh, scroll and item-click callbacks to
 * this screen, then starts the first load. reload resets paging state, onItemsLoaded appends
 * results and advances page, and onScrolled asks for the next page when the load-more row is in
 * view. showRetryAlert offers a dialog that repeats a reload, and reloadPending lets a reload wait
 * until dispatchPause or restoreInsets.
 */
package nl.fentevex.base.screens.base

import androidx.compose.foundation.lazy.LazyListState
import app.core.AlertDialog
import app.main.StringIds
import nl.fentevex.base.networking.requests.NetworkRequest
import util.getStringResource

abstract class PagedListScreen<T : Any> : DeferredActionScreen() {

    protected abstract val listView: BaseListScreenView<*>
    @JvmName("listViewOf") protected fun getListView(): BaseListScreenView<*> = listView

    /**
     * The list view as a view of this screen's items; the type argument is erased at run time.
     */
    @Suppress("UNCHECKED_CAST")
    private val itemsView: BaseListScreenView<T>
        get() = listView as BaseListScreenView<T>

    /**
     * Set only by updateHasMoreItems; it feeds loaderView and so decides whether scrolling can
     * fetch another page.
     */
    private var hasMoreItems = false

    protected open val loaderView: Boolean
        get() = hasMoreItems

    /**
     * Next page to request: reset to 1 by reload(true) and advanced by each onItemsLoaded while
     * autoPaging is on.
     */
    protected var page = 1
    protected var autoPaging = true
    protected var reloadPending = false
    protected var request: NetworkRequest? = null
    protected var loadOnStart = true

    private fun reloadIfPending() {
        if (reloadPending) {
            reload(true)
        }
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        getListView().onBackButtonClicked = { onBackButtonClicked() }
        getListView().onRefreshPulled = { onRefreshPulled() }
        getListView().scrolled = { index: Int, deltaY: Int, lazyListState: LazyListState ->
            onScrolled(index, deltaY, lazyListState)
        }
        itemsView.onItemClicked = { item: T -> onItemClicked(item) }

        // The first load clears, so page is 1 and the refresh indicator shows.
        if (loadOnStart) reload(true)
    }

    override fun createView(): BaseListScreenView<*> = listView

    protected open fun onBackButtonClicked() {
        parentContainer?.pop()
    }

    protected open fun onItemClicked(item : T) {}

    protected open fun onRefreshPulled() {
        reload(true)
    }

    protected open fun onScrolled(firstVisibleItem: Int, dy: Int, lazyListState: LazyListState) {
        val pendingRequest = request
        // No page request while one is still running, or once a page came back with fewer than 20
        // items.
        if (pendingRequest?.state == NetworkRequest.RequestState.ONGOING) return
        if (!loaderView) return

        if (getListView().alertHandler?.isVisible == true) {
            return
        }
        // Example: with the load-more row visible and dy 5, the next page loads; with dy 0 it
        // loads only when the list sits at index 0 with offset 0.
        if (getListView().isLoadMoreItem(firstVisibleItem) && (
            dy >= 1
                || dy == 0 && (
                lazyListState.firstVisibleItemIndex == 0
                && lazyListState.firstVisibleItemScrollOffset == 0
                )
            )) {
            reload(false)
        }
    }

    protected open fun reload(clear: Boolean) {
        // Any running request is cancelled before starting over, and clearing reloadPending stops
        // reloadIfPending from repeating this reload.
        request?.cancel()
        reloadPending = false

        if (clear) {
            getListView().isRefreshing = true
            page = 1
        }
    }

    protected open fun showRetryAlert(clear: Boolean) {
        getListView().isRefreshing = false
        getListView().showLoadMore = false
        // Confirm shows the load-more row and scrolls to the last item index (itemCount - 1) when
        // more items exist, then repeats the same reload. Cancel sets the load-more row back to
        // match loaderView.
        getListView().alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.retryAlertMessage))
            setTitle(getStringResource(context, StringIds.retryAlertTitle))
            setConfirmButton(getStringResource(context, StringIds.retryButton)) {
                if (loaderView) {
                    getListView().showLoadMore = true
                    listView.scrollToIndex = listView.getItemCount() - 1
                }
                reload(clear)
            }
            setCancelButton(getStringResource(context, StringIds.cancelButton)) {
                getListView().showLoadMore = loaderView
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops the dialog so it does not stay attached while the screen is paused.
        getListView().alertHandler = null
    }

    override fun dispatchPause() {
        super.dispatchPause()
        reloadIfPending()
    }

    protected open fun onItemsLoaded(clear: Boolean, items: List<T>) {
        getListView().isRefreshing = false
        if (clear) {
            getListView().items.clear()
        }

        // With clear, the old items were removed just above, so a refresh replaces the list
        // instead of extending it.
        itemsView.items.addAll(items)

        if (autoPaging) {
            // A full page of 20 items means more may be available
            updateHasMoreItems(items.size >= 20)
            page++
        }
    }

    protected open fun updateHasMoreItems(hasMore: Boolean) {
        hasMoreItems = hasMore
        getListView().showLoadMore = hasMore
    }

    override fun restoreInsets() {
        super.restoreInsets()
        reloadIfPending()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any running request so it does not outlive the screen.
        request?.cancel()
    }
}
