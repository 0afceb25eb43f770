/*
 * A Compose screen inside a view host, driven by its owner through public state and callback
 * properties. alertType, loadingOverlay and alertHandler are Compose state, so when the owner
 * writes them the dialog and overlay recompose. Each active button only reports through a
 * callback. The view itself changes nothing except resetting alertType when a confirmation is
 * cancelled. The request is fixed at construction, so showing a new status needs a new view.
 */
package belrarex

import alnotix.BelraRexEvent.RegistrationStatus
import alnotix.BelraRexRegistrationRequest
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.footerButton
import app.core.AlertDialog
import app.core.AppDimens
import app.main.R
import app.main.StringIds
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.ListSectionHeader
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.ZMButtonDefaults
import app.ui.compose.alertFromHandler
import app.ui.compose.showAlertDialog
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.titleHeader
import nl.fentevex.base.screens.textpage.titleRow
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * Review of one intro-week registration: the applicant's photo, name, introduction and contact
 * details, with approve and reject buttons while the request is pending. The confirmation dialog
 * follows [alertType]; its confirm button reports through onAlertButtonClicked.
 */
class BelraRexRegistrationRequestScreenView(
    context: Context,
    parentScreen: LifecycleOwner,
    private val registrationRequest: BelraRexRegistrationRequest,
) : ComposeHostScreen(context, parentScreen) {

    /**
     * Approve or Reject opens the matching confirmation. Its cancel button resets this to None,
     * but its confirm button only calls onAlertButtonClicked. Closing the dialog after a confirm
     * is left to whoever handles that callback.
     */
    var alertType by mutableStateOf(AlertType.None)
    /**
     * While this is true, AnimatedLoaderOverlay is shown over the page.
     */
    var loadingOverlay by mutableStateOf(false)
    /**
     * A non-null handler whose isVisible is true is shown instead of any confirmation.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)

    /**
     * The click lambdas read these properties at click time rather than capturing them, so
     * assigning them after init still takes effect.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onUserImageClicked: () -> Unit = {}
    var onApproveButtonClicked: () -> Unit = {}
    var onRejectButtonClicked: () -> Unit = {}
    var onAlertButtonClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(navigationIcon = { NavigationBackButton { onBackButtonClicked() } })
                    // The weighted, scrolling middle takes the space left over by the top bar and
                    // footer, so the buttons stay at the bottom while the details scroll.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        // An empty imageUrls list gives no gallery; a tap on the photo is only
                        // reported through onUserImageClicked.
                        imageHeader(
                            imageUrl = registrationRequest.imageUrl,
                            imageUrls = emptyList(),
                            description = registrationRequest.title,
                            onImageClick = { onUserImageClicked() }
                        )
                        titleHeader(
                            indicator = false,
                            titleRow = { titleRow(title = registrationRequest.title) },
                            subtitle = registrationRequest.subtitle
                        )
                        // Detail skips empty values, so a request without a phone number shows no
                        // phone header either.
                        Detail(stringResource(R.string.introduction), registrationRequest.introduction)
                        Detail(stringResource(R.string.email_address), registrationRequest.email)
                        Detail(stringResource(R.string.phone_number), registrationRequest.phone)
                    }
                    Footer()
                }
                AnimatedLoaderOverlay(loadingOverlay)
                HandleAlert()
            }
        }
    }

    @Composable
    private fun Detail(label: String, value: String) {
        if (value.isEmpty()) return
        ListSectionHeader(title = label)
        Text(
            text = value,
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalPadding),
            style = AppTheme.typography.body,
            color = AppTheme.colors.text
        )
    }

    /** A decided request shows one inert button naming the outcome; a pending one both choices. */
    @Composable
    private fun Footer() {
        Column(
            modifier = Modifier.fillMaxWidth().footerButton(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Any status other than Pending gets the single button. It is labelled approved for
            // Approved and rejected for every other decided status.
            if (registrationRequest.registrationStatus != RegistrationStatus.Pending) {
                ZMButton(onClick = { }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(when (registrationRequest.registrationStatus) {
                        RegistrationStatus.Approved -> StringIds.registration_request_approved
                        else -> StringIds.registration_request_rejected
                    }))
                }
            } else {
                // The approve and reject buttons differ only in their colour set and callback;
                // their contents come from BelraRexComposables.
                ZMButton(
                    onClick = { onApproveButtonClicked() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ZMButtonDefaults.approveButtonColors(),
                    content = BelraRexComposables.approveButtonContent
                )
                ZMButton(
                    onClick = { onRejectButtonClicked() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ZMButtonDefaults.destructiveButtonColors(),
                    content = BelraRexComposables.rejectButtonContent
                )
            }
        }
    }

    /** A visible retry or error dialog takes precedence over the confirmation. */
    @Composable
    private fun HandleAlert() {
        // Reading the state once into a local lets the null check smart-cast it.
        val handler = alertHandler
        if (handler != null && handler.isVisible) {
            alertFromHandler(handler)
            return
        }
        // Any type that is neither Approve nor None is Reject, so that type gets the reject
        // strings.
        val approve = alertType == AlertType.Approve
        if (alertType == AlertType.None) return
        // Confirm defers to the owner through onAlertButtonClicked, while cancel closes the dialog
        // right here by resetting alertType.
        showAlertDialog(
            title = stringResource(if (approve) StringIds.registration_request_approve_title else StringIds.registration_request_reject_title),
            content = {
                Text(stringResource(if (approve) StringIds.registration_request_approve_message else StringIds.registration_request_reject_message))
            },
            positiveButtonName = stringResource(if (approve) StringIds.registration_request_approve_confirm else StringIds.registration_request_reject_confirm),
            positiveButtonClicked = { onAlertButtonClicked() },
            negativeButtonClicked = { alertType = AlertType.None }
        )
    }

    /** None means no confirmation dialog is shown. */
    enum class AlertType {
        Approve,
        Reject,
        None
    }
}
