/*
 * Holds list items and paging state for a lazy list, with hooks for refresh, load-more and failure
 * dialogs. onItemsLoaded, resetPaging and onAfterRequestFailure update the observable flags, and
 * shouldLoadMore reads them: it allows another page only while isRefreshing is true, no request is
 * ONGOING and no dialog is visible. rememberLazyListState ties a LazyListState to scrollIndex and
 * to these items.
 */
package app.ui.compose

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.compose.extensions.animateScrollToItemIfNeeded
import app.core.AlertDialog
import app.main.StringIds
import app.paging.Pagination
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2

open class LazyListViewModel {
    open var request: PagedListRequest2<*>? = null
    var lastRefreshTime: Long = 0
        private set
    var forceRefresh: Boolean = false
    var pageNumber: Int = 1
        private set
    open val items: SnapshotStateList<Any> = mutableStateListOf()
    private var showEmpty by mutableStateOf(false)
    /** Set by resetPaging when a load starts and cleared when it ends or fails. */
    var isLoadingItems by mutableStateOf(false)
    var isRefreshing by mutableStateOf(false)
    var dialog by mutableStateOf<AlertDialog?>(null)

    /**
     * Stale after 30 minutes (1,800,000 ms) since the last successful load, or whenever
     * forceRefresh is set.
     */
    open val needsRefresh: Boolean
        get() = forceRefresh || System.currentTimeMillis() - lastRefreshTime > 30 * 60 * 1000
    /**
     * -1 means no pending scroll target; a retry after a load-more failure sets it to the failed
     * index.
     */
    var scrollIndex: MutableState<Int> = mutableStateOf(-1)
        private set
    var onRefresh: () -> Unit = {}
    var onLoadMore: () -> Unit = {}
    var onDismiss: () -> Unit = {}

    open fun isItemsEmpty(): Boolean = items.isEmpty()

    open val itemCount: Int
        get() = items.size

    open fun cancelRequest() {
        request?.cancel()
    }

    // Create a remembered LazyListState
    @Composable
    fun rememberLazyListState(): LazyListState {
        val lazyListState = androidx.compose.foundation.lazy.rememberLazyListState()
        lazyListState.animateScrollToItemIfNeeded(scrollIndex)
        ScrollToTopOnItemsChange(lazyListState, items.toList())
        ZMLazyListShouldLoadMore(this, lazyListState)
        return lazyListState
    }

    open fun refreshIfStale(needsRefresh: () -> Unit) {
        if (this.needsRefresh) {
            needsRefresh()
        }
    }

    open fun shouldLoadMore(): Boolean {
        val requestAlreadyOnGoing = request?.state == NetworkRequest.RequestState.ONGOING
        return !requestAlreadyOnGoing && isRefreshing && dialog?.isVisible != true
    }

    open fun onItemsLoaded(refresh: Boolean, retryCount: Int, newItems: List<Any>) {
        lastRefreshTime = System.currentTimeMillis()
        // Each successful load advances pageNumber, which resetPaging returns to 1.
        pageNumber++
        isLoadingItems = false

        // A false refresh replaces the list with newItems; a true one appends them as the next
        // page.
        if (!refresh) {
            items.clear()
        }

        items.addAll(newItems)
        // isRefreshing holds the result of Pagination.hasMoreItems, and shouldLoadMore needs it
        // true before another page is asked for.
        isRefreshing = Pagination.hasMoreItems(newItems.size, items.size, retryCount)
    }

    /**
     * A false ret resets to page 1 and marks loading. A true ret leaves paging untouched.
     */
    open fun resetPaging(ret: Boolean) {
        if (!ret) {
            pageNumber = 1
            isLoadingItems = true
            isRefreshing = false
        }
    }

    open fun onAfterRequestFailure(loadMore: Boolean, context: Context, index: Int = itemCount, onAlertRetryClicked: () -> Unit) {
        // Both flags are cleared so shouldLoadMore stays false while the failure dialog is up.
        isLoadingItems = false
        isRefreshing = false

        val alertDialog = AlertDialog()
        alertDialog.setText(getStringResource(context, StringIds.requestFailedText))
        alertDialog.setTitle(getStringResource(context, StringIds.requestFailedTitle))
        // Retry on a load-more failure re-enables paging and sets scrollIndex to index, itemCount
        // by default, before calling onAlertRetryClicked.
        alertDialog.setConfirmButton(getStringResource(context, StringIds.retry)) {
            if (loadMore) {
                isRefreshing = true
                scrollIndex.value = index
            }
            onAlertRetryClicked()
        }
        // Cancel re-enables paging only for a load-more failure and makes no request.
        alertDialog.setCancelButton(getStringResource(context, StringIds.cancel)) {
            if (loadMore) {
                isRefreshing = true
            }
        }
        dialog = alertDialog
    }

    open fun dismissDialog() {
        dialog = null
    }
}
