/*
 * Caches the user's normezo status and answers permission checks from it; fetchUserStatus swaps in
 * a new request and, on success, stores the status before passing it on, while clear cancels the
 * request and drops the cache.
 */
package app.normezo

import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest

/**
 * Class to manage the normezo data
 */
object NormezoSession {
    private var currentUser: NormezoUserStatus? = null

    /**
     * [NetworkRequest] holding the current [ItemListRequest]
     */
    private var currentRequest: NetworkRequest? = null

    /**
     * Every permission check returns false while no status is cached, since null never equals
     * true.
     */
    fun canCheckInForEvents(): Boolean {
        return currentUser?.isFreshman == true && currentUser?.isCheckingInForEventsEnabled == true
    }

    fun canCheckInForGuestHouse(): Boolean {
        return currentUser?.isFreshman == true && currentUser?.isCheckingInForGuestHouseEnabled == true
    }

    fun isHouseAdmin(): Boolean {
        return currentUser?.isHouseAdmin == true
    }

    fun isFreshman(): Boolean {
        return currentUser?.isFreshman == true
    }

    fun canRegisterForEvents(): Boolean {
        return currentUser?.isFreshman == true && currentUser?.isRegisteringForEventsEnabled == true
    }

    fun cancelRequest() {
        currentRequest?.cancel()
    }

    fun getUserStatus() : NormezoUserStatus? = currentUser

    fun fetchUserStatus(
        onSuccess: (NormezoUserStatus) -> Unit,
        onFailure: (String, Int?) -> Unit
    ) {
        // Only one request is kept; the previous one is cancelled before being replaced.
        currentRequest?.cancel()
        currentRequest = ItemListRequest(
            url = "normezo/access",
            parser = NormezoUserStatus.Companion::parse,
            onSuccess = { storeUserStatus(onSuccess, it) },
            onError = onFailure
        )
    }

    private fun storeUserStatus(
        onSuccess: (NormezoUserStatus) -> Unit,
        normezoUserStatus: NormezoUserStatus
    ) {
        // Stored before the callback so onSuccess already sees the new status through the getters.
        currentUser = normezoUserStatus

        // handle user status
        onSuccess(normezoUserStatus)
    }

    fun clear() {
        cancelRequest()
        currentUser = null
    }
}
