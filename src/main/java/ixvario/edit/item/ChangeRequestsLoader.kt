/*
 * Loads the paged change requests of one ixvario item from its manager endpoint into the inherited
 * list. loadItems builds a PagedListRequest2 from the item's type path and id. Success passes the
 * total and the parsed entries to onItemsLoaded. Failure shows the inherited retry alert, whose
 * retry calls loadItems again with the same append flag. A Compose-backed loading flag gates every
 * request, and applyItemUpdate patches a matching entry before it reloads.
 */
package ixvario.edit.item

import ixvario.screen.IxvarioItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.ixvario.changerequests.IxvarioItemList
import app.ixvario.model.IxvarioItemChangeRequest
import app.core.AppContextProvider
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

/**
 * List of change requests for a single ixvario item.
 */
class ChangeRequestsLoader(
    private val ixvarioItem: IxvarioItem,
) : IxvarioItemList() {
    private val loading: MutableState<Boolean> = mutableStateOf(false)

    fun getLoading(): Boolean = loading.value

    fun reloadChanges() {
        loadOnceIfNeeded()
    }

    private fun parseItem(json: JSONObject): IxvarioItemChangeRequest =
        IxvarioItemChangeRequest.fromJson(json)

    /**
     * Passes the append flag through, so a first-page load and a next-page load stay distinct when
     * the list is updated.
     */
    private fun applyChangeRequests(
        append: Boolean,
        loadedItems: Int,
        changeRequests: List<IxvarioItemChangeRequest>,
    ) {
        onItemsLoaded(append, loadedItems, changeRequests)
    }

    private fun onChangeRequestError(append: Boolean, message: String, progress: Int?) {
        onAfterRequestFailure(
            append,
            AppContextProvider.context,
            onAlertRetryClicked = { retryChangeRequests(append) }
        )
    }

    /**
     * Reuses the failed call's append flag, so a retry repeats the same kind of load.
     */
    private fun retryChangeRequests(append: Boolean) {
        loadItems(append)
    }

    protected override fun loadItems(append: Boolean) {
        // Requests go out only while the loading flag is true, so callers must call
        // setLoading(true) first, as applyItemUpdate does.
        if (!loading.value) return

        // Any in-flight request is cancelled before a new one is assigned.
        request?.cancel()

        resetPaging(append)

        request = PagedListRequest2(
            path = "${ixvarioItem.type.apiPath}/${ixvarioItem.id}/manager/userChangeRequests",
            page = pageNumber,
            parser = ::parseItem,
            authenticated = true,
            onSuccess = { totalItems, changeRequests -> applyChangeRequests(append, totalItems, changeRequests) },
            onError = { message, progress -> onChangeRequestError(append, message, progress) },
        )
    }

    /**
     * Updates for other ixvario items are ignored. A match replaces the entry with the same
     * itemId, then the list reloads.
     */
    protected override fun applyItemUpdate(updatedItem: IxvarioItemChangeRequest) {
        if (updatedItem.ixvarioItem.id == ixvarioItem.id)
        {
            // The cast expects every entry to be an IxvarioItemChangeRequest. Entries whose id
            // differs are kept unchanged.
            items.replaceAll { item ->
                when {
                    (item as IxvarioItemChangeRequest).id == updatedItem.id -> updatedItem
                    else -> item
                }
            }
            setLoading(true)
            loadItems()
        }
    }

    override fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }
}
