/*
 * Runs the dating swipe screen: it loads the next candidate profile, sends like or reject
 * decisions and shows the result. Both the first load and each swipe go through the single
 * swipeRequest slot, so starting either one cancels whichever request is still pending. The server
 * replies with a DatingSwipeResponse, which refreshes the ad, the shown profile and the
 * end-of-profiles and daily-limit flags. Updates to the user's own profile arrive through
 * EventBus2, and a switch from paused to unpaused triggers a fresh load. If a request fails, a
 * dialog either pops the screen (403) or offers a retry.
 */
package dating.swipe

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.compose.extensions.openUrl
import app.core.AlertDialog
import app.core.EventBus2
import app.dating.matchdetail.DrasaLixUpdatedEvent
import app.dating.profile.DatingProfileUpdatedEvent
import app.dating.settings.DatingProfileSettingsScreen
import app.drasalix.DatingSwipeMatchFragment
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.util.getStringResource
import app.util.jsonObjectOf
import dating.DatingProfile
import dating.report.DatingReportScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

class DatingSwipeScreen(
    private var myDatingProfile: DatingProfile
) : DeferredActionScreen() {
    /**
     * Lazy so that the view is built on first use; createView hands back this same instance, so
     * the callbacks set later reach the view that is on screen.
     */
    private val uiState: DatingSwipeScreenView by lazy { DatingSwipeScreenView(context, this) }

    // null once profiles have been loaded; true while a (re)load on resume is still wanted
    private var initialLoad: Boolean? = true
    /**
     * Holds the last request that was started, whether a swipe or a first load, so that the next
     * one can cancel it.
     */
    private var swipeRequest: NetworkRequest? = null

    override fun createView(): DatingSwipeScreenView = uiState

    /**
     * Sets the paused state before wiring the callbacks, so a screen opened with a paused profile
     * shows the paused UI and does not load. The event collector only reacts to updates carrying
     * this user's profile id.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        updatePausedState()
        uiState.onBackButtonClicked = { goBack() }
        uiState.onSwipe = ::onSwipe
        uiState.onProfileImageClicked = { imageUrl -> openProfileImage(imageUrl) }
        uiState.onLeaveDatingButtonClicked = { onLeaveDating() }
        uiState.onRefreshProfilesButtonClicked = ::loadFirstProfile
        uiState.onSkipAd = { clearAd() }
        uiState.onOpenAd = { linkUrl -> openAdUrl(linkUrl) }
        uiState.onGoToDatingSettingsButtonClicked = { openDatingSettings() }
        uiState.onReportMatchClicked = { reportMatch() }

        lifecycleScope.launch {
            EventBus2.events.filterIsInstance<DatingProfileUpdatedEvent>().collectLatest { profileUpdate ->
                currentCoroutineContext().ensureActive()
                if (profileUpdate.datingProfile.id == myDatingProfile.id) {
                    myDatingProfile = profileUpdate.datingProfile
                    updatePausedState()
                }
            }
        }
    }

    /**
     * Both this and dispatchPause go through resumeIfNeeded, so a load happens only if the profile
     * is unpaused and initialLoad is still true.
     */
    override fun restoreInsets() {
        super.restoreInsets()
        resumeIfNeeded()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        resumeIfNeeded()
    }

    /**
     * A reload happens only when the view was paused and the profile is now unpaused. For example,
     * view paused with profile unpaused gives true and loads; view unpaused with profile paused
     * gives false and only shows the paused state.
     */
    private fun updatePausedState() {
        val previouslyPaused = uiState.isPaused && !myDatingProfile.isPaused
        uiState.isPaused = myDatingProfile.isPaused
        if (previouslyPaused) {
            loadFirstProfile()
        }
    }

    private fun resumeIfNeeded() {
        if (!myDatingProfile.isPaused && initialLoad == true) loadFirstProfile()
    }

    /**
     * Does nothing when no profile is shown. Only the pressed button (like or dislike) shows a
     * spinner.
     */
    private fun onSwipe(like: Boolean) {
        val nextProfile = uiState.datingProfile ?: return
        setSwipeLoading(like, true)
        swipeRequest?.cancel()
        val params = jsonObjectOf("datingUserID" to nextProfile.id, "action" to if (like) "accept" else "reject")
        swipeRequest = JsonRequest2(
            path = "dating/swipe",
            method = { post(it) },
            body = params,
            parseResponseFunction = DatingSwipeResponse.Companion::parse,
            onSuccess = { response -> handleSwipeResponse(like, response) },
            onFailure = { error, code -> handleSwipeError(like, error, code) }
        )
    }

    /**
     * Once initialLoad is null after a successful load, it stays null, so later calls never bring
     * back the load-on-resume behaviour. Both button spinners are cleared because cancelling here
     * can cut off a pending swipe.
     */
    private fun loadFirstProfile() {
        if (initialLoad != null) initialLoad = false
        swipeRequest?.cancel()
        setSwipeLoading(true, false)
        setSwipeLoading(false, false)
        uiState.isLoadingInOverlay = true
        swipeRequest = ItemListRequest(
            url = "dating/swipe",
            parser = DatingSwipeResponse.Companion::fromJSON,
            onSuccess = ::applySwipeResponse,
            onError = ::handleSwipeFailure
        )
    }

    /**
     * Setting initialLoad to null marks profiles as loaded, which stops resumeIfNeeded from
     * reloading.
     */
    private fun applySwipeResponse(response: DatingSwipeResponse) {
        initialLoad = null
        uiState.isLoadingInOverlay = false
        uiState.ad = response.ad
        uiState.datingProfile = response.nextProfile
        uiState.hasSeenAllProfiles = response.hasSeenAllProfiles
        uiState.hasReachedDailyLimit = response.hasReachedDailyLimit
    }

    /**
     * A retry sends the same decision again. The shown profile was not replaced after the failure,
     * so the retry targets the same user.
     */
    private fun handleSwipeError(like: Boolean, error: String?, code: Int?) {
        setSwipeLoading(like, false)
        if (code == 403) {
            uiState.alertHandler = AlertDialog.okDialog(
                context.getStringResource(StringIds.accessDeniedTitle),
                context.getStringResource(StringIds.accessDeniedMessage)
            ) { alertDialog -> onSwipeAlertDismissed(alertDialog) }
        } else {
            uiState.alertHandler = AlertDialog.retryCancelDialog { alertDialog -> onSwipeAlertRetry(like, alertDialog) }
        }
    }

    private fun onSwipeAlertDismissed(alertDialog: AlertDialog) {
        findContainer()?.pop()
    }

    private fun onSwipeAlertRetry(like: Boolean, alertDialog: AlertDialog) {
        onSwipe(like)
    }

    /**
     * Unless a load has already succeeded, initialLoad goes back to true, so the next resume tries
     * again.
     */
    private fun handleSwipeFailure(error: String, code: Int?) {
        uiState.isLoadingInOverlay = false
        if (initialLoad != null) initialLoad = true
        if (code == 403) {
            uiState.alertHandler = AlertDialog.okDialog(
                context.getStringResource(StringIds.accessDeniedTitle),
                context.getStringResource(StringIds.accessDeniedMessage)
            ) { alertDialog -> onErrorAlertDismissed(alertDialog) }
        } else {
            uiState.alertHandler = AlertDialog.retryCancelDialog { alertDialog -> onRetryClicked(alertDialog) }
        }
    }

    private fun onErrorAlertDismissed(alertDialog: AlertDialog) {
        findContainer()?.pop()
    }

    private fun onRetryClicked(alertDialog: AlertDialog) {
        loadFirstProfile()
    }

    /**
     * Resets the scroll to the top so the new profile starts at its beginning. A match in the
     * response opens the match screen and posts DrasaLixUpdatedEvent.
     */
    private fun handleSwipeResponse(like: Boolean, response: DatingSwipeResponse) {
        setSwipeLoading(like, false)
        uiState.ad = response.ad
        uiState.datingProfile = response.nextProfile
        uiState.hasSeenAllProfiles = response.hasSeenAllProfiles
        uiState.hasReachedDailyLimit = response.hasReachedDailyLimit
        lifecycleScope.launch(Dispatchers.Main) {
            uiState.scrollState.scrollTo(0)
        }
        response.match?.let {
            findContainer()?.push(DatingSwipeMatchFragment(it))
            EventBus2.post(DrasaLixUpdatedEvent())
        }
    }

    /**
     * The like flag picks which button's spinner changes, so both flags have to be cleared
     * separately.
     */
    private fun setSwipeLoading(like: Boolean, isLoading: Boolean) {
        if (like) {
            uiState.isLoadingLike = isLoading
        } else {
            uiState.isLoadingDislike = isLoading
        }
    }

    /**
     * Does nothing when no profile is shown.
     */
    private fun reportMatch() {
        uiState.datingProfile?.let {
            findContainer()?.push(DatingReportScreen(it))
        }
    }

    private fun openDatingSettings() {
        findContainer()?.push(DatingProfileSettingsScreen(myDatingProfile))
    }

    private fun openAdUrl(linkUrl: String) {
        context.openUrl(Uri.parse(linkUrl))
    }

    private fun clearAd() {
        uiState.ad = null
    }

    private fun onLeaveDating() {
        findContainer()?.pop()
    }

    /**
     * Passes every image of the shown profile plus the one that was clicked. With no profile, the
     * viewer gets an empty list.
     */
    private fun openProfileImage(imageUrl: String) {
        val imageList = uiState.datingProfile?.allImageUrls ?: emptyList()
        findContainer()?.push(ImageViewerScreen(imageList, imageUrl))
    }

    private fun goBack() {
        findContainer()?.pop()
    }

}
