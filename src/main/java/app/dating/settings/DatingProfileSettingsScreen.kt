/*
 * Settings screen for a dating profile that lets the user pause dating or open a delete
 * confirmation, keeping its own copy of the profile. installInsetsListener connects the view's
 * callbacks to the screen's handlers. Flipping the pause switch updates the view at once, then
 * sends a PausedStatusUpdateRequest: success stores the returned profile and posts
 * DatingProfileUpdatedEvent, while failure resets the switch from the stored profile and offers a
 * retry. Only one request is held in pendingRequest, and starting a new one cancels the previous
 * one.
 */
package app.dating.settings

import app.core.AlertDialog
import app.core.EventBus2
import app.dating.profile.DatingProfileUpdatedEvent
import app.main.StringIds
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import dating.DatingProfile
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

class DatingProfileSettingsScreen(datingProfile: DatingProfile) : DeferredActionScreen() {
    /**
     * Keeping the Lazy means the view is built on the first read of settingsView, whether that
     * comes from createView or installInsetsListener.
     */
    private val viewLazy = lazy { createSettingsView() }
    private val settingsView by viewLazy
    private var datingProfile: DatingProfile = datingProfile
    private var pendingRequest: NetworkRequest? = null

    init {
        visibility2 = Visibility.GONE
    }

    private fun refreshDatingPaused() {
        settingsView.datingPaused = datingProfile.isPaused
    }

    private fun reloadProfile() {
        settingsView.loadingInOverlay = true
        // Cancels any request still in flight before replacing the reference, so only the newest
        // request is tracked.
        pendingRequest?.cancel()
        pendingRequest = ProfileFetchRequest(
            onSuccess = { showLoadError() },
            onFailure = { showRetryAlert() }
        )
    }

    private fun showRetryAlert() {
        settingsView.loadingInOverlay = false
        settingsView.alertHandler = AlertDialog.retryCancelDialog { retryAfterError(it) }
    }

    private fun retryAfterError(dialog: AlertDialog) {
        reloadProfile()
    }

    private fun showLoadError() {
        settingsView.loadingInOverlay = false
        settingsView.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.P3),
            text = getStringResource(context, StringIds.O3),
            onOKClicked = { dismissProfileDialog(it) }
        )
    }

    private fun dismissProfileDialog(dialog: AlertDialog) {
        // Pops the container found through the parent, not the parent itself as navigateBack does.
        parentContainer?.findContainer()?.pop()
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun applyPausedChange(newValue: Boolean) {
        settingsView.apply {
            datingPaused = newValue
        }
        requestDatingPaused(newValue)
    }

    private fun showDeleteConfirmation() {
        settingsView.alertHandler = AlertDialog.confirmationDialog(
            title = getStringResource(context, StringIds.N3),
            text = getStringResource(context, StringIds.M3),
            confirmButtonText = getStringResource(context, StringIds.L3),
            confirmButtonColors = { ZMButtonDefaults.destructiveButtonColors() },
            onConfirmClicked = { retryAfterDelete(it) }
        )
    }

    private fun retryAfterDelete(dialog: AlertDialog) {
        reloadProfile()
    }

    private fun requestDatingPaused(newPausedState: Boolean) {
        settingsView.loadingInOverlay = true
        pendingRequest?.cancel()
        pendingRequest = PausedStatusUpdateRequest(
            isPaused = newPausedState,
            onSuccess = { onProfileLoaded(it) },
            onFailure = { message, code -> onPausedChangeFailed(newPausedState, message, code) }
        )
    }

    private fun onProfileLoaded(updatedProfile: DatingProfile) {
        settingsView.loadingInOverlay = false
        datingProfile = updatedProfile
        refreshDatingPaused()
        EventBus2.post(DatingProfileUpdatedEvent(updatedProfile))
    }

    private fun onPausedChangeFailed(previousPausedState: Boolean, message: String?, code: Int?) {
        settingsView.loadingInOverlay = false
        // The retry resends previousPausedState, which holds the value that was requested: if
        // switching pause on failed, the switch returns to the stored value and Retry sends true
        // again.
        settingsView.alertHandler = AlertDialog.retryCancelDialog {
            retryPausedChange(previousPausedState, it)
        }
        // Put the switch back to the profile's stored state
        refreshDatingPaused()
    }

    private fun retryPausedChange(previousPausedState: Boolean, dialog: AlertDialog) {
        requestDatingPaused(previousPausedState)
    }

    private fun createSettingsView(): DatingProfileSettingsScreenView {
        return DatingProfileSettingsScreenView(context, this)
    }

    /**
     * Runs the superclass setup first, then syncs the switch with the stored profile before
     * attaching the handlers.
     */
    public override fun installInsetsListener() {
        super.installInsetsListener()
        refreshDatingPaused()
        settingsView.onBackButtonClicked = { navigateBack() }
        settingsView.setDatingPaused = { applyPausedChange(it) }
        settingsView.onDeleteButtonClicked = { showDeleteConfirmation() }
    }

    public override fun createView(): DatingProfileSettingsScreenView {
        return settingsView
    }
}
