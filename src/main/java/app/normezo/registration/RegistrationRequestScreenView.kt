/*
 * Draws the footer and dialogs for the registration request screen. A Compose state holds which
 * confirmation dialog, if any, is open, so a presenter setting alertType makes handleAlert show or
 * hide it. While the request is pending, the footer shows approve and reject buttons whose taps go
 * to callbacks the presenter assigns; otherwise one button shows the final status. A confirm
 * button calls onAlertButtonClicked, while cancel just sets the type back to None.
 */
package app.normezo.registration

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.footerButton
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.showAlert
import app.ui.compose.showAlertDialog
import app.ui.compose.ZMButtonDefaults
import ui.theme.AppTheme
import app.events.NormezoEvent
import app.events.RegistrationRequest as NormezoEventRegistrationRequest
import nl.fentevex.base.screens.normezo.user.NormezoUserScreenView
import app.main.StringIds

class RegistrationRequestScreenView(context: Context,
                                    lifecycleOwner: LifecycleOwner,
                                    private val normezoEventRegistrationRequest: NormezoEventRegistrationRequest) :
  NormezoUserScreenView(context, lifecycleOwner) {
  /**
   * Backed by Compose state so reads inside composables are tracked and a change triggers
   * recomposition; starts at None so no dialog is open.
   */
  private val alertTypeState = mutableStateOf(AlertType.None)
  var alertType: AlertType
    get() =alertTypeState.value
    set(value) { alertTypeState.value = value }

  @Composable
  override fun footerSection() {
    Column(
      modifier = Modifier.fillMaxWidth().footerButton(),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // A decided request gets one button with an empty click handler, used only as a status
      // label.
      if (normezoEventRegistrationRequest.registrationStatus != NormezoEvent.RegistrationStatus.Pending) {
        ZMButton(
          onClick = { },
          modifier = Modifier.fillMaxWidth(),
          content = {
            Text(stringResource(when (normezoEventRegistrationRequest.registrationStatus) {
              // Any non-pending status other than Approved falls to the rejected text.
              NormezoEvent.RegistrationStatus.Approved -> StringIds.registration_request_approved
              else -> StringIds.registration_request_rejected
            }))
          },
        )
      } else {
        ZMButton(
          onClick = { onApproveButtonClicked() },
          modifier = Modifier.fillMaxWidth(),
          colors = ZMButtonDefaults.approveButtonColors(),
          content = RegistrationSingletons.approveLambda,
        )
        ZMButton(
          onClick = { onRejectButtonClicked() },
          modifier = Modifier.fillMaxWidth(),
          colors = ZMButtonDefaults.destructiveButtonColors(),
          content = RegistrationSingletons.rejectLambda,
        )
      }
    }
  }

  @Composable
  override fun handleAlert() {
    val handler = alertHandler
    // An alert set by the presenter, such as the retry or error dialog, takes priority over the
    // confirmation dialog while it is visible.
    if (handler != null && handler.isVisible) {
      alertFromHandler(alertHandler!!)
      return
    }
    when (alertType) {
      // Confirming hands control to the presenter, which reads this Approve type to send accept
      // true; cancelling only clears the type and sends nothing.
      AlertType.Approve -> showAlertDialog(title = stringResource(StringIds.registration_request_approve_title),
        content = { Text(stringResource(StringIds.registration_request_approve_message)) },
        positiveButtonName = stringResource(StringIds.registration_request_approve_confirm),
        negativeButtonName = stringResource(StringIds.cancel),
        positiveButtonClicked = { onAlertButtonClicked() },
        negativeButtonClicked = { alertType = AlertType.None }
      )
      AlertType.Reject -> showAlertDialog(title = stringResource(StringIds.registration_request_reject_title),
        content = { Text(stringResource(StringIds.registration_request_reject_message)) },
        positiveButtonName = stringResource(StringIds.registration_request_reject_confirm),
        negativeButtonName = stringResource(StringIds.cancel),
        positiveButtonClicked = { onAlertButtonClicked() },
        negativeButtonClicked = { alertType = AlertType.None }
      )
      AlertType.None -> return
    }
  }

  /**
   * None means no confirmation dialog; Approve and Reject choose the dialog and the accept flag
   * the presenter sends.
   */
  enum class AlertType {
    Approve,
    Reject,
    None
  }
}
