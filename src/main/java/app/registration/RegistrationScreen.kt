/*
 * Hosts the profile form in create mode and turns its submit action into a RegistrationRequest,
 * showing a loading overlay until the request reports back. Success replaces this screen with the
 * pending screen. A failure without a message offers retry, which submits again with the current
 * field values, and a server message is shown in an OK dialog. The form view model is handed to
 * the view and also receives activity results, and both the request and the view model are
 * released in onDestroy.
 */
package app.registration

import android.content.Intent
import app.core.AlertDialog
import app.forms.FormViewModel
import app.belrarex.pending.PendingBelraRexScreen
import app.belrarex.profile.BelraRexProfileScreenView
import app.belrarex.profile.ProfileMode
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen

class RegistrationScreen : DeferredActionScreen() {

    /**
     * Lazy, so the view model is created on first use, whether by the view property or by back and
     * activity-result handling, and the same instance is passed to the view.
     */
    private val presenter by lazy { createPresenter() }
    override val view by lazy { BelraRexProfileScreenView(context, this, ProfileMode.Create, presenter) }
    private var request: NetworkRequest? = null

    private fun handleBackClick() {
        parentContainer?.pop()
    }

    private fun openPrivacyStatement() {
        parentContainer?.push(TextPageScreen.createPrivacyStatement())
    }

    override fun onCreate() {
        super.onCreate()

        view.onBackButtonClicked = { handleBackClick() }
        view.onPrivacyStatementClicked = { openPrivacyStatement() }
        view.onSubmitButtonClicked = ::submit
        view.onDisabledSubmitButtonClicked = { showDisabledSubmitAlert() }
    }

    private fun createPresenter() = FormViewModel(this)

    override fun createView(): BelraRexProfileScreenView {
        return view
    }

    /**
     * While the image picker is open, back only closes it and reports the event as handled;
     * otherwise the base screen decides.
     */
    override fun onBackPressed(): Boolean {
        if (presenter.getIsPickerVisible()) {
            presenter.setPickerVisible(false)
            return true
        }

        return super.onBackPressed()
    }

    private fun showDisabledSubmitAlert() {
        view.alertHandler = (
            AlertDialog.okDialog(
                context.getStringResource(StringIds.submitDisabledTitle),
                context.getStringResource(StringIds.submitDisabledMessage)
            )
        )
    }

    private fun submit() {
        view.loadingInOverlay = true

        // Any earlier request is cancelled first, so after a retry or a double tap only one
        // request's callbacks can change the overlay and dialogs.
        request?.cancel()
        request = RegistrationRequest(
            view.selectedImage,
            view.firstName.text,
            view.infix.text,
            view.lastName.text,
            view.emailAddress.text,
            view.phoneNumber.text,
            view.birthDate,
            view.introduction.text,
            view.privacyStatementAccepted,
            onSuccess = { onRegistrationSucceeded() },
            onFailure = { onRegistrationFailed() },
            onFailureWithErrorMessage = { showErrorMessage(it) }
        )
    }

    private fun onRegistrationSucceeded() {
        view.loadingInOverlay = false

        parentContainer?.replaceCurrentScreen(PendingBelraRexScreen())
    }

    private fun onRegistrationFailed() {
        view.loadingInOverlay = false
        view.alertHandler = AlertDialog.retryCancelDialog(onRetryClicked = { retrySubmit(it) })
    }

    private fun retrySubmit(alertHandler: AlertDialog) {
        submit()
    }

    private fun showErrorMessage(errorMessage: String) {
        view.loadingInOverlay = false
        view.alertHandler = (
            AlertDialog.okDialog(
                context.getStringResource(StringIds.errorTitle),
                errorMessage
            )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Cancelling here keeps a late response from touching the view or pushing a screen after this
     * screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
        request = null
        presenter.dispose()
    }
}
