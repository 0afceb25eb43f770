/*
 * Loads the signed-in user's item change requests from users/me/ixvarioItemUserChangeRequests
 * through IxvarioItemList's paging, but only while syncing is switched on. syncing is Compose
 * state, so UI that reads getSyncing is updated when it changes. Failed loads go to
 * onAfterRequestFailure with a retry that reruns loadItems using the same refresh flag.
 */
package ixvario

import androidx.compose.runtime.mutableStateOf
import app.ixvario.changerequests.IxvarioItemList
import app.ixvario.model.IxvarioItemChangeRequest
import nl.fentevex.base.networking.requests.PagedListRequest
import app.core.AppContextProvider
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

class UserChangeSync : IxvarioItemList() {

    private val syncing = mutableStateOf(false)

    fun getSyncing(): Boolean {
        return syncing.value
    }

    fun setSyncing(value: Boolean) {
        syncing.value = value
    }

    fun requestSync() {
        loadOnceIfNeeded()
    }

    public override fun loadItems(refresh: Boolean) {
        // With syncing off the call does nothing, which also stops retries that retryLater queued
        // earlier.
        if (!syncing.value) return
        // Cancels any request still in flight so only the newest request's results are applied.
        request?.cancel()
        resetPaging(refresh)

        request = PagedListRequest2(
            page = pageNumber,
            path = "users/me/ixvarioItemUserChangeRequests",
            parser = ::parseChange,
            authenticated = true,
            onSuccess = { page, changes -> applyChanges(refresh, page, changes) },
            onError = { _, _ -> onAfterRequestFailure(refresh, AppContextProvider.context) { retryLater(refresh) } }
        )
    }

    override fun isExhausted(): Boolean {
        return true
    }

    private fun parseChange(json: JSONObject): IxvarioItemChangeRequest {
        return IxvarioItemChangeRequest.fromJson(json)
    }

    private fun applyChanges(refresh: Boolean, page: Int, changes: List<IxvarioItemChangeRequest>) {
        onItemsLoaded(refresh, page, changes)
    }

    private fun retryLater(refresh: Boolean) {
        loadItems(refresh)
    }
}
