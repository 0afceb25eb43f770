/*
 * Shows the user's own dating profile and lets them refresh it, open its images, or move to the
 * edit and settings screens. The datingProfile field and the view's copy are updated together,
 * both by a refresh through ItemListRequest and by DatingProfileUpdatedEvent values from the event
 * bus, so screens pushed later receive the latest profile. A failed refresh shows a retry dialog,
 * except for status 403, whose OK dialog pops the container. View callbacks and the event
 * collector are set up in installInsetsListener.
 */
package dating

import androidx.lifecycle.coroutineScope
import app.core.AlertDialog
import app.core.EventBus2
import app.imageviewer.ImageViewerScreen
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import app.screens.Screen
import org.json.JSONObject
import app.dating.profile.DatingProfileUpdatedEvent
import app.dating.profile.DatingProfileScreen as EditDatingProfileScreen
import app.dating.settings.DatingProfileSettingsScreen
import app.main.StringIds
import util.getStringResource
import app.screens.screenStack

/**
 * Screen showing the user's own dating profile.
 *
 * @param datingProfile The initial [DatingProfile] to display.
 */
class DatingProfileScreen(
    private var datingProfile: DatingProfile,
) : Screen() {
    /**
     * Kept so that the next refresh and onDestroy can cancel the request still in flight.
     */
    private var profileRequest: NetworkRequest? = null
    /**
     * Built lazily from the profile held at first access; later profiles reach the view through
     * its datingProfile property.
     */
    private val screenView: MyDatingProfileScreenView by lazy { buildView() }

    override fun createView(): MyDatingProfileScreenView {
        return screenView
    }

    private fun onBackButtonClicked() {
        val screenStack = screenStack ?: return
        screenStack.pop()
    }

    private fun onImageClicked(clickedUrl: String) {
        val screenStack = screenStack ?: return
        // Passes every image URL of the profile together with the one that was tapped.
        screenStack.push(ImageViewerScreen(datingProfile.allImageUrls, clickedUrl))
    }

    private fun onEditClicked() {
        val screenStack = screenStack ?: return
        screenStack.push(EditDatingProfileScreen(datingProfile))
    }

    private fun onSettingsClicked() {
        val screenStack = screenStack ?: return
        screenStack.push(DatingProfileSettingsScreen(datingProfile))
    }

    private fun refreshProfile() {
        screenView.isRefreshing = true
        // Any earlier refresh is cancelled before the new one replaces it, so only the latest
        // request is kept.
        profileRequest?.cancel()
        profileRequest =
            ItemListRequest<DatingProfile>(
                url = "dating/profiles/me",
                parser = ProfileFromJsonParser(),
                onSuccess = ::onProfileLoaded,
                onError = ::onProfileLoadFailed,
            )
    }

    private fun onProfileLoaded(newProfile: DatingProfile) {
        screenView.isRefreshing = false
        datingProfile = newProfile
        screenView.datingProfile = newProfile
    }

    private fun onProfileLoadFailed(message: String, statusCode: Int?) {
        screenView.isRefreshing = false
        // Any status other than 403, including null, leads to the retry dialog; for example, a 500
        // or a missing code offers a retry, which calls refreshProfile again.
        if (statusCode != 403) {
            screenView.alertHandler = AlertDialog.retryCancelDialog(
                onRetryClicked = { onAlertRetry() },
            )
        } else {
            // 403: no retry, the alert closes the top screen of the root stack
            screenView.alertHandler = AlertDialog.okDialog(
                title = context.getStringResource(StringIds.MEDIA_PERMISSIONS_REQUIRED),
                text = getStringResource(context, StringIds.NOT_MEDIA_MANAGER_MESSAGE),
                onOKClicked = { onAccessDenied() },
            )
        }
    }

    private fun onAlertRetry() {
        refreshProfile()
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        lifecycle.coroutineScope.launch {
            // Show profile updates posted on the event bus
            EventBus2.events.filterIsInstance<DatingProfileUpdatedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                datingProfile = event.datingProfile
                screenView.datingProfile = event.datingProfile
            }
        }
        screenView.onBackButtonClicked = ::onBackButtonClicked
        // Refresh goes through a nested class that calls the private refreshProfile.
        screenView.onRefreshProfile = RefreshProfileAction(screen = this@DatingProfileScreen)
        screenView.onImageClicked = ::onImageClicked
        screenView.onEditButtonClicked = ::onEditClicked
        screenView.onSettingsButtonClicked = ::onSettingsClicked
    }

    override fun onDestroy() {
        super.onDestroy()
        profileRequest?.cancel()
    }

    private fun onAccessDenied() {
        // Pops the container found for this screen rather than screenStack.
        findContainer()?.pop()
    }

    private fun buildView(): MyDatingProfileScreenView {
        return MyDatingProfileScreenView(
            context = context,
            lifecycleOwner = this,
            datingProfile = datingProfile,
        )
    }

    private class RefreshProfileAction(
        private val screen: DatingProfileScreen
    ) : () -> Unit {
        override fun invoke() {
            screen.refreshProfile()
        }
    }

    private class ProfileFromJsonParser : (JSONObject) -> DatingProfile {
        /**
         * Adapts DatingProfile.fromJSON to the parser function type that ItemListRequest takes.
         */
        override fun invoke(json: JSONObject): DatingProfile {
            return DatingProfile.fromJSON(json)
        }
    }
}
