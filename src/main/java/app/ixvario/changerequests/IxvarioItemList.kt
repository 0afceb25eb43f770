/*
 * Holds a paged list of change requests for a Compose list screen and lets the user review one
 * through a confirm dialog. loadItems builds a PagedListRequest2 whose success and error callbacks
 * feed the base class paging helpers, while openItems and closedItems split the loaded items by
 * status. A review goes through startRequest, which sets the loading flag and, on success, posts
 * the saved request to EventBus2. The subscription started in startObserving picks that event up,
 * swaps the matching item in place and reloads. cancelRequest hands off to the base class, then
 * stops the event subscription and any review in flight.
 */
package app.ixvario.changerequests

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import app.ixvario.model.IxvarioItemChangeRequest
import app.ixvario.model.Member
import app.compose.extensions.CoroutineScopeHolder
import app.core.AlertDialog
import app.core.AppContextProvider
import app.core.EventBus2
import app.data.request.IxvarioItemUserChangeRequestHolder
import app.main.StringIds
import app.ui.compose.LazyListViewModel
import app.util.getStringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject
import ixvario.screen.IxvarioItem

open class IxvarioItemList : LazyListViewModel() {

    /**
     * Latest review request, kept so cancelRequest can cancel it; each startRequest overwrites it.
     */
    private var currentRequest: NetworkRequest? = null
    /**
     * Checked and cleared by loadOnceIfNeeded; scheduleInitialLoad hands refreshIfStale a block
     * that sets it back to true.
     */
    private var needsInitialLoad = true
    private var exhausted = false
    /**
     * Compose state, so composition that reads isBusy sees review progress change.
     */
    private val loading = mutableStateOf(false)

    private val scopeDelegate = CoroutineScopeHolder()

    /**
     * Delegates to scopeDelegate, so cancelling the delegate in cancelRequest also ends coroutines
     * launched here, such as the EventBus2 collector.
     */
    protected val coroutineScope: CoroutineScope by scopeDelegate

    /**
     * Cached by derivedStateOf and recomputed when state read by the filter changes; closed means
     * any status other than Open.
     */
    val closedItems by derivedStateOf { filterClosedItems() }
    val openItems by derivedStateOf { filterOpenItems() }

    fun scheduleInitialLoad() = refreshIfStale { needsInitialLoad = true }
    var userSummaryHandler: (Member) -> Unit = {}
    var ixvarioItemHandler: (IxvarioItem) -> Unit = {}

    /**
     * The flag becomes the approved value of ReviewChangeRequest. On success loading clears and
     * the saved request goes out on EventBus2, reaching applyItemUpdate through startObserving; on
     * failure the retry dialog takes over.
     */
    private fun startRequest(item: IxvarioItemChangeRequest, opensInMapTab: Boolean) {
        loading.value = true

        currentRequest = ReviewChangeRequest(
            id = item.id,
            approved = opensInMapTab,
            onSuccess = { saved ->
                loading.value = false
                EventBus2.post(IxvarioItemUserChangeRequestHolder(saved))
            },
            onFailure = { showRequestFailedDialog(item, opensInMapTab) }
        )
    }

    /**
     * Retry calls startRequest with the same item and flag, so the review can be repeated until it
     * succeeds or the user cancels.
     */
    private fun showRequestFailedDialog(item: IxvarioItemChangeRequest, openInMap: Boolean) {
        loading.value = false

        val dialog = AlertDialog()
        val ctx = AppContextProvider.getContext()

        dialog.setText(ctx.getStringResource(StringIds.requestFailedText))
        dialog.setTitle(ctx.getStringResource(StringIds.requestFailedTitle))
        dialog.setConfirmButton(ctx.getStringResource(StringIds.retryButton)) { startRequest(item, openInMap) }
        dialog.setCancelButton(ctx.getStringResource(StringIds.cancelButton))

        this.dialog = dialog
    }

    /**
     * Nothing is sent until the user confirms; the cancel button has no action attached.
     */
    fun showItemOptions(item: IxvarioItemChangeRequest, openInMap: Boolean) {
        val ctx = AppContextProvider.getContext()
        val dialog = AlertDialog()

        dialog.setText(ctx.getStringResource(StringIds.confirmDialogText))
        dialog.setTitle(ctx.getStringResource(StringIds.confirmDialogTitle))
        dialog.setConfirmButton(ctx.getStringResource(StringIds.confirmButton)) {
            startRequest(item, openInMap)
        }
        dialog.setCancelButton(ctx.getStringResource(StringIds.cancelButton))

        this.dialog = dialog
    }

    val isBusy: Boolean get() = loading.value
    open fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }
    open fun isExhausted(): Boolean = exhausted

    /**
     * Base class first, then the scope, which stops the EventBus2 collector, then the review
     * request.
     */
    override fun cancelRequest() {
        super.cancelRequest()
        scopeDelegate.cancel()
        currentRequest?.cancel()
    }

    /**
     * Cancels any earlier page request first so only one is held. The isFirstLoad flag goes to
     * resetPaging and into both callbacks, so onLoadError retries with the same flag.
     */
    protected open fun loadItems(isFirstLoad: Boolean = false) {
        request?.cancel()

        resetPaging(isFirstLoad)

        request = PagedListRequest2(
            page = pageNumber,
            path = "ixvarioItemUserChangeRequests",
            parser = { parseItem(it) },
            authenticated = true,
            onSuccess = { page, changes -> onChangesReceived(isFirstLoad, page, changes) },
            onError = { _, _ -> onLoadError(isFirstLoad) },
        )
    }

    private fun parseItem(json: JSONObject) = IxvarioItemChangeRequest.fromJson(json)

    private fun onChangesReceived(
        first: Boolean,
        page: Int,
        changes: List<IxvarioItemChangeRequest>
    ) {
        onItemsLoaded(first, page, changes)
    }

    private fun onLoadError(first: Boolean) {
        onAfterRequestFailure(first, AppContextProvider.context) {
            loadItems(first)
        }
    }

    /**
     * Clears the flag before loading, so repeated calls start only one load until the flag is set
     * again.
     */
    open fun loadOnceIfNeeded() {
        if (needsInitialLoad) {
            needsInitialLoad = false
            loadItems()
        }
    }

    /**
     * Keeps only change requests with Open status; distinctBy keeps the first entry per id.
     * Example: [A id 1 Open, B id 1 Open, C id 2 Closed] gives [A] here and [C] in
     * filterClosedItems.
     */
    private fun filterOpenItems(): List<IxvarioItemChangeRequest> =
        items.filterIsInstance<IxvarioItemChangeRequest>()
            .filter { it.status == IxvarioItemChangeRequest.ChangeStatus.Open }
            .distinctBy { it.id }

    private fun filterClosedItems(): List<IxvarioItemChangeRequest> =
        items.filterIsInstance<IxvarioItemChangeRequest>()
            .filter { it.status != IxvarioItemChangeRequest.ChangeStatus.Open }
            .distinctBy { it.id }

    /**
     * Expects every entry in items to be an IxvarioItemChangeRequest, since the cast throws
     * ClassCastException on anything else. The entry with the matching id is replaced in place,
     * then loadItems() reloads with isFirstLoad false.
     */
    protected open fun applyItemUpdate(updatedItem: IxvarioItemChangeRequest) {
        items.replaceAll { old ->
            if ((old as IxvarioItemChangeRequest).id == updatedItem.id) updatedItem else old
        }
        loadItems()
    }

    fun startObserving() {
        // Loads the next page only when shouldLoadMore reports more to fetch.
        onLoadMore = { if (shouldLoadMore()) loadItems(true) }
        onRefresh = { loadItems() }

        // Apply change requests that were saved elsewhere in the app
        coroutineScope.launch {
            // collectLatest cancels the block for an older event when a newer one arrives, and
            // ensureActive stops work once the scope is cancelled.
            EventBus2.events()
                .filterIsInstance<IxvarioItemUserChangeRequestHolder>()
                .collectLatest { event ->
                    currentCoroutineContext().ensureActive()
                    applyItemUpdate(event.ixvarioItemUserChangeRequest)
                }
        }
    }
}
