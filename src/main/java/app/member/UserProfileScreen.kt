/*
 * Shows one member's profile, loads it from the server and lets the viewer follow, congratulate or
 * chug that member. The screen is built from a user id, optionally with a Member summary that the
 * view can show while the full profile loads. installInsetsListener subscribes to bus events,
 * wires the view's callbacks and starts the first load. Each later action builds a request, keeps
 * it in a field and answers through a success or error callback. reloadPending defers reloads
 * while the view is detached, until restoreInsets runs. onDestroy cancels requests and unregisters
 * listeners.
 */
package app.member

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.coroutineScope
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import app.compose.extensions.withDefaultScheme
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus
import app.core.EventBus2
import app.data.request.IxvarioItemEditRequest
import app.data.request.IxvarioItemUserChangeRequestHolder
import app.forms3.EventGroupsUpdatedAfterSync
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.util.getStringResource
import app.util.IntentUtils
import ixvario.screen.IxvarioItem
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.JsonRequest3
import org.json.JSONObject
import nl.fentevex.base.networking.requests.UserRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Each request field holds only the latest request of its kind, because every send cancels the one
 * before it.
 */
open class UserProfileScreen : DeferredActionScreen {

    private val userId: String
    private var user: UserProfile? = null
    private var userSummary: Member? = null

    private var showConfetti = false
    /**
     * Set when a reload event arrives while the view is detached. restoreInsets acts on it, and
     * only a successful applyUser clears it.
     */
    private var reloadPending = false

    private var userRequest: UserRequest? = null
    private var congratulateRequest: CongratulateRequest? = null
    private var chugRequest: JsonRequest3? = null
    private var followRequest: FollowUserRequest? = null

    constructor(userId: String, showConfetti: Boolean = false) {
        this.userId = userId
        this.showConfetti = showConfetti
    }

    /**
     * showConfetti keeps its default of false here. The summary is handed to the view before any
     * network result arrives.
     */
    constructor(userSummary: Member) : this(userSummary.id) {
        this.userSummary = userSummary
    }

    /**
     * Built lazily on first access. installInsetsListener and createView both use this same
     * instance.
     */
    protected open val userView: MemberDetailScreenView by lazy { MemberDetailScreenView(context, this) }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // collectLatest cancels the handling of an earlier event when a newer one arrives, and
        // ensureActive stops a cancelled handler before it reloads.
        lifecycle.coroutineScope.launch {
            EventBus2.events().filterIsInstance<IxvarioItemEditRequest>()
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    // Before the first successful load, user is null, so user?.id is null and a
                    // non-null editUser.id never matches.
                    if (it.editUser.id == user?.id) {
                        if (userView.isAttachedToWindow)
                            loadUser()
                        else
                            reloadPending = true
                    }
                }
        }

        lifecycle.coroutineScope.launch {
            EventBus2.events().filterIsInstance<IxvarioItemUserChangeRequestHolder>()
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    if (it.ixvarioItemUserChangeRequest.isApproved) {
                        if (it.ixvarioItemUserChangeRequest.userSummary.id == user?.id) {
                            if (userView.isAttachedToWindow)
                                loadUser()
                            else
                                reloadPending = true
                        }
                    }
                }
        }

        // Reloads on every groups-synced event, whatever user it concerns. onUserFollowed posts
        // this event itself, so a successful follow causes a second load of this profile.
        lifecycle.coroutineScope.launch {
            EventBus2.events().filterIsInstance<EventGroupsUpdatedAfterSync>()
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    if (userView.isAttachedToWindow)
                        loadUser()
                    else
                        reloadPending = true
                }
        }

        userView.onBackButtonClicked = { findContainer()?.pop() }
        userView.onRefreshPulled = { loadUser() }
        userView.onSocialNetworkLinkClicked = { onSocialLink(it) }
        userView.onIxvarioItemClicked = { onIxvarioItemClicked(it) }
        userView.onCongratulateButtonClicked = { showCongratulateConfirm() }
        userView.onChugButtonClicked = { sendChug() }
        userView.onUserImageClicked = { showUserImage() }
        userView.onFollowButtonClicked = { onFollowClicked() }

        userView.user = user
        userView.userSummary = userSummary

        // user is assigned only in applyUser, so on a fresh screen this always starts the first
        // load.
        if (user == null)
            loadUser()

        if (showConfetti)
            userView.showConfetti = true

        // Listeners are kept in per-class lists. When no list exists yet, a new one is created and
        // stored back.
        val groupListeners = EventBus.listeners[IxvarioItem::class] ?: ArrayList()
        groupListeners.add(this::onGroupsChanged as (List<Any>) -> Unit)
        EventBus.listeners[IxvarioItem::class] = groupListeners

        val userListeners = EventBus.listeners[UserProfile::class] ?: ArrayList()
        userListeners.add(this::onUserChanged as (List<Any>) -> Unit)
        EventBus.listeners[UserProfile::class] = userListeners
    }

    override fun restoreInsets() {
        super.restoreInsets()

        // If the retried load fails, the flag stays true, so the next restoreInsets tries again.
        if (reloadPending)
            loadUser()
    }

    override fun onPause() {
        super.onPause()
        // Any dialog assigned before the pause is dropped. Error callbacks assign a new dialog
        // each time.
        userView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // These are cancelled before the listeners are removed.
        userRequest?.cancel()
        chugRequest?.cancel()
        congratulateRequest?.cancel()
        followRequest?.cancel()

        val groupListeners = EventBus.listeners[IxvarioItem::class] ?: ArrayList()
        groupListeners.remove(this::onGroupsChanged as (List<Any>) -> Unit)
        EventBus.listeners[IxvarioItem::class] = groupListeners

        val userListeners = EventBus.listeners[UserProfile::class] ?: ArrayList()
        userListeners.remove(this::onUserChanged as (List<Any>) -> Unit)
        EventBus.listeners[UserProfile::class] = userListeners
    }

    override fun createView(): MemberDetailScreenView

            = userView

    protected fun getUser(): UserProfile?

            = user

    protected fun getLoadRequest(): UserRequest?

            = userRequest

    /**
     * Replaces the stored request without cancelling the one it replaces.
     */
    protected fun setLoadRequest(request: UserRequest?) {

        userRequest = request
    }

    /**
     * Cancelling first means that pulling to refresh twice leaves only the newest request.
     * applyUser or onErrorReceived clears the spinner.
     */
    protected open fun loadUser() {

        userRequest?.cancel()
        userView.isRefreshing = true

        userRequest = UserRequest(userId, false, this::applyUser, this::onErrorReceived)
    }

    protected open fun onErrorReceived(errorMsg: String, httpStatus: Int?) {

        userView.isRefreshing = false

        AlertDialog().apply {
            setTitle(context.getStringResource(StringIds.errorTitle))
            setText(context.getStringResource(StringIds.errorMessage))
            // Retry goes back through loadUser, so it cancels any request still stored and shows
            // the spinner again.
            setConfirmButton(context.getStringResource(StringIds.retry)) {
                loadUser()
            }
            setCancelButton(context.getStringResource(StringIds.cancel))

            userView.alertHandler = this
        }
    }

    protected open fun applyUser(user: UserProfile) {

        userView.isRefreshing = false

        this.user = user
        // The full profile replaces the summary given at construction, so later reads of
        // userSummary see the loaded data.
        userSummary = user

        userView.user = user
        userView.userSummary = user

        reloadPending = false
    }

    private fun onGroupsChanged(groups: List<IxvarioItem>) {

        loadUser()
    }

    private fun onUserChanged(users: List<UserProfile>) {

        loadUser()
    }

    /**
     * Does nothing until a profile has loaded.
     */
    private fun onFollowClicked() {

        val user = user ?: return

        // When isFollowing is true, no confirmation is shown and the request goes out at once.
        // Otherwise the user must confirm first.
        if (user.isFollowing) {

            sendFollowRequest(user)
        }
        else {

            AlertDialog().apply {
                setTitle(context.getStringResource(StringIds.followTitle))
                setText(context.getString(StringIds.followMessage, user.displayName))
                setConfirmButton(context.getStringResource(StringIds.follow)) {
                    sendFollowRequest(user)
                }
                setCancelButton(context.getStringResource(StringIds.cancel))

                userView.alertHandler = this
            }
        }
    }

    private fun sendFollowRequest(user: UserProfile) {

        followRequest?.cancel()

        userView.isLoadingOverlay = true

        // The error lambda keeps the same profile object, so a retry resends for that snapshot.
        followRequest = FollowUserRequest(user, this::onUserFollowed) { httpStatus -> onFollowError(user, httpStatus) }
    }

    private fun onUserFollowed(user: UserProfile) {

        userView.isLoadingOverlay = false

        applyUser(user)

        // This post also reaches this screen's own subscriber, which reloads the profile if the
        // view is attached.
        EventBus2.post(EventGroupsUpdatedAfterSync())
    }

    private fun onFollowError(user: UserProfile, httpStatus: Int) {

        userView.isLoadingOverlay = false

        AlertDialog().apply {
            setTitle(context.getStringResource(StringIds.errorTitle))
            setText(context.getStringResource(StringIds.errorMessage))
            setConfirmButton(context.getStringResource(StringIds.retry)) {
                sendFollowRequest(user)
            }
            setCancelButton(context.getStringResource(StringIds.cancel))

            userView.alertHandler = this
        }
    }

    private fun showCongratulateConfirm() {

        AlertDialog().apply {
            setTitle(context.getStringResource(StringIds.congratulateTitle))
            setText(context.getStringResource(StringIds.congratulateMessage))
            setConfirmButton(context.getStringResource(StringIds.congratulate)) {
                sendCongratulate()
            }
            setCancelButton(context.getStringResource(StringIds.cancel))

            userView.alertHandler = this
        }
    }

    private fun sendCongratulate() {

        // The setting is read on every call, including retries from the error dialog. If it has
        // been turned off, a retry quietly does nothing.
        if (!AppConfig.currentUserSettings.congratulatingEnabled)
            return

        congratulateRequest?.cancel()

        userView.isLoadingOverlay = true

        congratulateRequest = CongratulateRequest(userId, this::onCongratulateSuccess, this::onCongratulateError)
    }

    private fun onCongratulateSuccess() {

        // After success the button is disabled and confetti is shown. The profile is not reloaded.
        userView.isLoadingOverlay = false
        userView.isCongratulateButtonEnabled = false
        userView.showConfetti = true
    }

    private fun onCongratulateError(httpStatus: Int) {

        userView.isLoadingOverlay = false

        AlertDialog().apply {
            setTitle(context.getStringResource(StringIds.errorTitle))
            setText(context.getStringResource(StringIds.errorMessage))
            setConfirmButton(context.getStringResource(StringIds.retry)) {
                sendCongratulate()
            }
            setCancelButton(context.getStringResource(StringIds.cancel))

            userView.alertHandler = this
        }
    }

    private fun sendChug() {

        // Gated by settings in the same way as congratulating. The overlay is shown only after the
        // gate passes.
        if (!AppConfig.currentUserSettings.chugEnabled)
            return

        userView.isLoadingOverlay = true

        chugRequest?.cancel()
        // Posts a JSON body whose "target" is this screen's userId. Failure callbacks pass only
        // the HTTP status on to onChugError.
        chugRequest = JsonRequest3(null, "chug", { post(it) }, true,
            JSONObject(mapOf("target" to userId)), this::onChugSuccess, { _, httpStatus -> onChugError(httpStatus) })
    }

    private fun onChugSuccess() {

        userView.isLoadingOverlay = false

        AlertDialog().apply {
            setTitle(context.getStringResource(StringIds.chugSentTitle))
            // Uses the view's current summary for the name, with a fallback when no summary is
            // present.
            text = context.getString(StringIds.chugSentMessage, userView.userSummary?.displayName ?: "")
            setConfirmButton(getStringResource(context, StringIds.ok))

            userView.alertHandler = this
        }

        // The chug button stays disabled after one success, for as long as this view lives.
        userView.isChugButtonEnabled = false
    }

    private fun onChugError(httpStatus: Int?) {

        userView.isLoadingOverlay = false

        // 429 means Too Many Requests. It disables the chug button and offers no retry. A null
        // status and every other code take the retry branch below.
        if (httpStatus == 429) {

            AlertDialog().apply {
                setTitle(context.getStringResource(StringIds.chugLimitTitle))
                setText(context.getStringResource(StringIds.chugLimitMessage))
                setConfirmButton(getStringResource(context, StringIds.ok))

                userView.alertHandler = this
            }

            userView.isChugButtonEnabled = false
        }
        else {

            AlertDialog().apply {
                setTitle(context.getStringResource(StringIds.errorTitle))
                setText(context.getStringResource(StringIds.errorMessage))
                setConfirmButton(context.getStringResource(StringIds.retry)) {
                    sendChug()
                }
                setCancelButton(context.getStringResource(StringIds.cancel))

                userView.alertHandler = this
            }
        }
    }

    private fun onIxvarioItemClicked(item: IxvarioItem) {

        // Pushes a detail screen keyed by the item's type and id onto the nearest container, if
        // there is one.
        findContainer()?.push(ItemDetailScreen(item.type, item.id))
    }

    private fun onSocialLink(link: String) {

        // The link string is parsed, passed through withDefaultScheme and then opened with an
        // ACTION_VIEW intent.
        val uri = Uri.parse(link).withDefaultScheme()

        IntentUtils.startIntent(context, Intent(Intent.ACTION_VIEW, uri))
    }

    // The image viewer is opened on the root container rather than the current one
    private fun showUserImage() {

        // Pushes only when both a summary and its image URL are present. Otherwise the tap does
        // nothing.
        userView.userSummary?.imageUrl?.let { findContainer()?.push(ImageViewerScreen(it)) }
    }
}
