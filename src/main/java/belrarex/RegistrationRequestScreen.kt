/*
 * Lets the user approve or reject a pending registration request for an event. Pressing a button
 * only sets the view's alert type to open a confirmation; confirming that alert submits a
 * RegistrationUpdateRequest with the chosen outcome. On success the updated item is posted on the
 * event bus and the screen pops; a failure offers a retry with the same choice, and a server error
 * shows an OK dialog with the server's message.
 */
package belrarex

import app.data.request.EventRegistrationLookupRequest
import app.core.AlertDialog
import app.core.EventBus2
import app.imageviewer.ImageViewerScreen
import belrarex.BelraRexRegistrationRequestScreenView.AlertType
import alnotix.BelraRexEvent
import alnotix.BelraRexEvent.RegistrationStatus
import alnotix.BelraRexRegistrationRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import app.screens.Screen
import app.main.StringIds
import app.util.Logger
import util.getStringResource
import app.screens.screenStack

/**
 * Screen to review, accept, and reject an belrarex registration request.
 *
 * @param event The [BelraRexEvent] containing the registration request.
 * @param registrationRequest The [BelraRexRegistrationRequest] to review.
 */
class RegistrationRequestScreen(
    private val event: BelraRexEvent,
    private val registrationRequest: BelraRexRegistrationRequest
) : Screen() {
    private val screenView: BelraRexRegistrationRequestScreenView by lazy { buildView() }
    /**
     * Kept so that a resubmit or onDestroy can cancel the request still in flight.
     */
    private var activeRequest: NetworkRequest? = null

    override fun createView(): BelraRexRegistrationRequestScreenView {
        return screenView
    }

    private fun alertButtonClicked() {
        // Acts only while the request passed to the constructor is Pending; this screen never
        // replaces that object, so the guard uses the status the screen was opened with.
        if (registrationRequest.registrationStatus != RegistrationStatus.Pending) {
            return
        }
        // The outcome is read from the alert type before it is reset below; an Approve alert gives
        // accept = true, and a Reject alert gives false.
        val alertType = screenView.alertType

        // Save alert type and close alert
        val accept = alertType == AlertType.Approve
        screenView.alertType = AlertType.None

        // Submit request
        submitUpdate(accept)
    }

    private fun rejectButtonClicked() {
        if (registrationRequest.registrationStatus != RegistrationStatus.Pending) {
            return
        }
        screenView.alertType = AlertType.Reject
    }

    private fun approveButtonClicked() {
        if (registrationRequest.registrationStatus != RegistrationStatus.Pending) {
            return
        }
        screenView.alertType = AlertType.Approve
    }

    private fun submitUpdate(accept: Boolean) {
        screenView.loadingOverlay = true
        // Any earlier request is cancelled before the new one replaces it in activeRequest.
        activeRequest?.cancel()
        // RegistrationUpdateRequest calls execute in its init block, so constructing it here is
        // what sends the update; accept is captured so that a failure can retry the same choice.
        activeRequest = RegistrationUpdateRequest(
            eventId = event.id,
            registrationRequest = registrationRequest,
            accept = accept,
            onSuccess = {
                onUpdateSucceeded(it)
            },
            onFailure = { message, status ->
                onUpdateFailed(message, accept, status)
            },
            onServerError = { message, status ->
                onValidationFailed(message, status)
            }
        )
    }

    private fun onUpdateSucceeded(newItem: BelraRexRegistrationRequest) {
        // Posts the updated item returned by the server, paired with the event id, before the
        // screen is popped.
        EventBus2.post(EventRegistrationLookupRequest(event.id, newItem))
        screenView.loadingOverlay = false
        screenStack?.pop()
    }

    private fun onUpdateFailed(message: String, accept: Boolean, statusCode: Int?) {
        Logger.error("Failed to update registration request: $message")
        screenView.loadingOverlay = false
        // Retrying resubmits with the same accept value and shows the loading overlay again.
        screenView.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = {
                retryUpdate(accept)
            }
        )
    }

    private fun retryUpdate(accept: Boolean) {
        submitUpdate(accept)
    }

    private fun onValidationFailed(errorMessage: String, statusCode: Int?) {
        Logger.error("Update validation error: $errorMessage")
        screenView.loadingOverlay = false
        // Unlike a failure, a server error offers no retry; the dialog only shows the server's
        // message.
        screenView.alertHandler = AlertDialog.okDialog(
            title = context.getStringResource(StringIds.VALIDATION_ERROR_TITLE),
            text = errorMessage
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = {
            screenStack?.pop()
        }
        // A tap opens the image viewer only when the request has an image URL.
        screenView.onUserImageClicked = {
            val imageUrl = registrationRequest.imageUrl
            if (imageUrl != null) {
                findContainer()?.push(ImageViewerScreen(imageUrl))
            }
        }
        // These nested classes call the screen's private handlers, which they can reach because
        // they are nested.
        screenView.onApproveButtonClicked = ApproveButtonAction(this@RegistrationRequestScreen)
        screenView.onRejectButtonClicked = RejectButtonAction(this@RegistrationRequestScreen)
        screenView.onAlertButtonClicked = AlertButtonAction(this@RegistrationRequestScreen)
    }

    override fun onDetach() {
        super.onDetach()
        // Detaching clears any open dialog and confirmation, so neither stays set on the view
        // afterwards.
        screenView.alertHandler = null
        screenView.alertType = AlertType.None
    }

    private fun buildView(): BelraRexRegistrationRequestScreenView {
        return BelraRexRegistrationRequestScreenView(
            context = context,
            parentScreen = this,
            registrationRequest = registrationRequest,
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        activeRequest?.cancel()
    }

    private class ApproveButtonAction(
        private val screen: RegistrationRequestScreen
    ) : () -> Unit {
        override fun invoke() {
            screen.approveButtonClicked()
        }
    }

    private class RejectButtonAction(
        private val screen: RegistrationRequestScreen
    ) : () -> Unit {
        override fun invoke() {
            screen.rejectButtonClicked()
        }
    }

    private class AlertButtonAction(
        private val screen: RegistrationRequestScreen
    ) : () -> Unit {
        override fun invoke() {
            screen.alertButtonClicked()
        }
    }
}
