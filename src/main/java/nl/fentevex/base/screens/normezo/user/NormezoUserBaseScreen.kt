/*
 * Base screen that shows one freshman, either passed in or fetched by id. When insets are
 * installed, it shows the given user or starts a load, wires the view callbacks, and registers a
 * Freshman listener on the EventBus. onDestroy cancels the pending request and removes that
 * listener. Each load goes through ItemListRequest. Success stores and shows the user, while
 * failure shows a retry dialog that loads again. Subclasses supply screenView, which is also the
 * screen's view.
 */
package nl.fentevex.base.screens.normezo.user

import app.core.AlertDialog
import app.core.EventBus
import app.imageviewer.ImageViewerScreen
import app.mivotix.MivoTixEditScreen
import app.events.Freshman
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

abstract class NormezoUserBaseScreen(
    normezoUser: Freshman?,
    private val normezoUserId: String
) : DeferredActionScreen() {

    /**
     * The id comes from the user, so both constructors end with an id for the request URL.
     */
    constructor(normezoUser: Freshman) : this(normezoUser, normezoUser.id)
    constructor(normezoUserId: String) : this(null, normezoUserId)

    protected var normezoUserOrNull: Freshman? = normezoUser ; private set
    protected var pendingRequest: NetworkRequest? = null

    // Created lazily but never read; the shown view comes from screenView
    private val defaultView by lazy { createDefaultView() }

    abstract val screenView: NormezoUserScreenView

    private fun createDefaultView() =
        nl.fentevex.base.screens.normezo.user.NormezoUserScreenView(context, this)

    override fun installInsetsListener() {
        super.installInsetsListener()

        // LOAD USER
        normezoUserOrNull?.also { showUser(it) } ?: run { loadUser() }

        screenView.onBackButtonClicked = { navigateBack() }
        screenView.onRefresh = { loadUser() }
        screenView.onUserImageClicked = { onUserImageClicked() }
        // On the freshman's own page the introduction can be edited.
        if (normezoUserId == "me") screenView.onEditIntroductionClicked = { normezoUserOrNull?.let { parentContainer?.push(MivoTixEditScreen(it)) } }

        // Show the updated user whenever the list of normezo users changes
        @Suppress("UNCHECKED_CAST")
        EventBus.listeners[Freshman::class] = (EventBus.listeners[Freshman::class] ?: ArrayList()).also {
            // Listeners are kept in one list per class on the shared bus. The unchecked cast lets
            // this typed callback go into that list.
            it.add(::onNormezoUsersUpdated as (Any) -> Unit)
        }
    }

    override val view: NormezoUserScreenView
        get() = screenView

    override fun onPause() {
        super.onPause()
        // Clears the alert when the screen pauses.
        screenView.alertHandler = null
    }

    protected open fun loadUser() {
        // Cancelling first leaves only the newest request able to report back. Refresh and retry
        // both come through here.
        pendingRequest?.cancel()
        screenView.isRefreshing = true
        // The URL uses the stored id, so the id "me" gives normezo/freshmen/me.
        pendingRequest = ItemListRequest(
            url = "normezo/freshmen/$normezoUserId",
            parser = ::parseUser,
            onSuccess = ::onUserLoaded,
            onError = ::onLoadFailed
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any load still in flight once the screen is destroyed.
        pendingRequest?.cancel()
        @Suppress("UNCHECKED_CAST")
        EventBus.listeners[Freshman::class] = (EventBus.listeners[Freshman::class] ?: ArrayList()).also {
            (it as MutableList<Any>).remove(::onNormezoUsersUpdated)
        }
    }

    private fun parseUser(json: JSONObject) = Freshman(json)

    private fun onUserLoaded(user: Freshman) {
        screenView.isRefreshing = false
        showUser(user)
    }

    /**
     * The message and status code are not used, so every failure gets the same retry/cancel
     * dialog.
     */
    private fun onLoadFailed(message: String, statusCode: Int?) {
        screenView.isRefreshing = false
        screenView.alertHandler = (
            AlertDialog.retryCancelDialog { onAlertRetry(it) }
        )
    }

    private fun onAlertRetry(dialog: AlertDialog) {
        loadUser()
    }

    private fun onNormezoUsersUpdated(users: List<Freshman>) {
        // Matches on the held user's id. While no user is held, the id compared is null, and a
        // list with no match changes nothing.
        users.firstOrNull {
            it.id == normezoUserOrNull?.id
        }?.also {  user ->
            showUser(user)
        }
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun onUserImageClicked() {
        normezoUserOrNull?.imageUrl?.also {
            // The image viewer is pushed onto the container found from the parent, not onto the
            // parent itself.
            parentContainer?.findContainer()?.push(ImageViewerScreen(it))
        }
    }

    private fun showUser(user: Freshman) {
        // Both are set together, so the edit and image actions act on the user that is shown.
        normezoUserOrNull = user
        screenView.normezoUser = user
    }
}
