package app.session

import app.ixvario.model.ManagerMember
import app.util.Logger
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONObject

/**
 * Loads and holds the current user.
 */
object CurrentUserLoader {
    private var currentUser: ManagerMember? = null
    private var userRequest: NetworkRequest? = null

    /**
     * Load the current user value.
     *
     * Calls [onSuccess] when the request succeeds.
     * Calls [onFailure] when the request fails.
     */
    fun loadCurrentUser(onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Any earlier request is cancelled before userRequest is replaced.
        cancelLoad()
        userRequest = ItemListRequest(
            url = "users/me",
            parser = ::parseUser,
            onSuccess = {
                currentUser = it
                onSuccess.invoke()
            },
            onError = { _, _ ->
                Logger.log("Failed to load user")
                onFailure.invoke()
            }
        )
    }

    fun cancelLoad() {
        userRequest?.cancel()
    }

    /**
     * Null until a load succeeds and after clear(). A failed load leaves the previous user in
     * place.
     */
    fun getCurrentUser() = currentUser

    fun clear() {
        // Any pending load is cancelled before the user is reset. logout() relies on this.
        cancelLoad()
        currentUser = null
    }

    private fun parseUser(it: JSONObject) = ManagerMember(it)
}
