/*
 * Lets the user approve or reject one pending event registration request and sends the answer to
 * the server. Tapping approve or reject only opens a confirmation dialog, by setting the view's
 * alert type. The dialog's confirm button calls back here; this code reads that type, clears it
 * and posts the accept flag. A success broadcasts the updated request on the event bus and leaves
 * the screen, a failure offers a retry with the same answer, and a server error message is shown
 * in an OK dialog. The loading overlay stays on from sending until one of these callbacks runs.
 */
package app.normezo.registration

import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.EventRegistrationRequest
import app.util.getStringResource
import app.util.jsonObjectOf
import app.events.NormezoEvent
import app.events.RegistrationRequest as NormezoEventRegistrationRequest
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.screens.normezo.user.NormezoUserBaseScreen
import app.main.StringIds

class RegistrationRequestPresenter(private val normezoEventRegistrationRequest: NormezoEventRegistrationRequest, private val normezoEvent: NormezoEvent) :
  NormezoUserBaseScreen(normezoEventRegistrationRequest.user) {
  /**
   * Built on first use; the presenter itself is passed as the view's lifecycle owner.
   */
  override val screenView: RegistrationRequestScreenView by lazy {
    createScreenView(this)
  }

  override fun createView() = screenView

  private fun createScreenView(presenter: RegistrationRequestPresenter): RegistrationRequestScreenView {
    return RegistrationRequestScreenView(presenter.context, presenter, presenter.normezoEventRegistrationRequest)
  }

  private fun sendRegistrationResponse(accept: Boolean) {
    screenView.isLoadingOverlay = true
    // Cancel a request that is still running before sending a new one.
    pendingRequest?.cancel()
    // Stored so a later send can cancel it; the reply is parsed into an updated request that
    // onRequestSuccess receives.
    pendingRequest = JsonRequest2(
      path = "normezo/events/${normezoEvent.id}/registrations/${normezoEventRegistrationRequest.id}",
      method = { post(it) },
      body = jsonObjectOf("accept" to accept),
      parseResponseFunction = NormezoEventRegistrationRequest.RegistrationRequestParser::parse,
      onSuccess = { newItem -> onRequestSuccess(newItem) },
      onFailure = { message, code -> onRequestFailed(accept, message ?: "", code) },
      onErrorMessage = { message, code -> onErrorMessage(message ?: "", code) }
    )
  }

  private fun onRequestSuccess(newItem: NormezoEventRegistrationRequest) {
    EventBus2.post(EventRegistrationRequest(normezoEvent.id, newItem))
    screenView.isLoadingOverlay = false
    parentContainer?.pop()
  }

  private fun onRequestFailed(accept: Boolean, message: String, code: Int?) {
    screenView.isLoadingOverlay = false
    screenView.alertHandler = AlertDialog.retryCancelDialog { sendRegistrationResponse(accept) }
  }

  private fun onErrorMessage(errorMessage: String, code: Int?) {
    screenView.isLoadingOverlay = false
    screenView.alertHandler = AlertDialog.okDialog(
      getStringResource(context, StringIds.error_title),
      errorMessage,
    )
  }

  private fun alertButtonClicked() {
    // Only a pending request can be answered; the same guard is in both button handlers.
    if (normezoEventRegistrationRequest.registrationStatus != NormezoEvent.RegistrationStatus.Pending) return
    // Read before the reset below: Approve gives accept true and Reject gives false, so clearing
    // first would always send a rejection.
    val accept = screenView.alertType == RegistrationRequestScreenView.AlertType.Approve
    screenView.alertType = RegistrationRequestScreenView.AlertType.None
    sendRegistrationResponse(accept)
  }

  private fun approveButtonClicked() {
    if (normezoEventRegistrationRequest.registrationStatus != NormezoEvent.RegistrationStatus.Pending) return
    screenView.alertType = RegistrationRequestScreenView.AlertType.Approve
  }

  private fun rejectButtonClicked() {
    if (normezoEventRegistrationRequest.registrationStatus != NormezoEvent.RegistrationStatus.Pending) return
    screenView.alertType = RegistrationRequestScreenView.AlertType.Reject
  }

  override fun onCreate() {
    super.onCreate()
    screenView.onApproveButtonClicked = ::approveButtonClicked
    screenView.onRejectButtonClicked = ::rejectButtonClicked
    screenView.onAlertButtonClicked = ::alertButtonClicked
  }

  override fun onStop() {
    super.onStop()
    // Clears any open confirmation so it is not shown again when the screen returns.
    screenView.alertType = RegistrationRequestScreenView.AlertType.None
  }
}
