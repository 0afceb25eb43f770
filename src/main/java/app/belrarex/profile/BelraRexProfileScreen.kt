/*
 * Drives a profile edit screen. Once installInsetsListener runs, it wires the view's button
 * callbacks and fetches the current user from users/me, then fills the form fields from the
 * result. Submitting sends an UpdateProfileRequest built from the view's current values. Deleting
 * the account sends a UserProfileRequest and calls UserSession.logout on success. Loading,
 * submitting and deleting share one pendingRequest slot, so starting any of them cancels whichever
 * is outstanding. Each request shows the loading overlay, and every success or failure callback
 * clears it.
 */
package app.belrarex.profile

import androidx.compose.ui.text.input.TextFieldValue
import app.core.AlertDialog
import app.forms.FormViewModel
import app.forms3.UserProfileRequest
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import app.session.UserSession
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

internal class BelraRexProfileScreen : DeferredActionScreen() {

    /**
     * Built on first access together with the presenter. Because presenter is also lazy, declaring
     * it below view causes no initialization-order problem.
     */
    override val view by lazy {
        BelraRexProfileScreenView(context, this, ProfileMode.Edit, presenter)
    }

    private val presenter by lazy {
        FormViewModel(
            this
        )
    }

    // The request in flight; cancelled before a new one is started.
    private var pendingRequest: NetworkRequest? = null

    override fun createView() = view

    override fun onBackPressed(): Boolean {
        // While the image picker is open, back closes the picker and returns true to consume the
        // event instead of leaving the screen.
        return if (presenter.isPickerVisible) {
            presenter.setPickerVisible(false)
            true
        } else {
            super.onBackPressed()
        }
    }
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // The presenter receives every activity result after the base class has handled it.
        presenter.onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // The handlers are assigned before loadUser starts the fetch. Because this override
        // triggers the fetch, each call to it reloads the user.
        view.onBackButtonClicked = ::onBackNavigate
        view.onLogoutButtonClicked = ::showLogoutDialog
        view.onDeleteAccountButtonClicked = ::showDeleteAccountDialog
        view.onSubmitButtonClicked = ::onSubmitClicked
        view.onDisabledSubmitButtonClicked = ::onDisabledSubmitClicked

        loadUser()
    }

    private fun onBackNavigate() {
        parentContainer?.pop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels whichever load, submit or delete request is still outstanding before the
        // presenter is disposed.
        pendingRequest?.cancel()
        pendingRequest = null
        presenter.dispose()
    }

    private fun showLogoutDialog() {
        view.alertHandler = AlertDialog.confirmationDialog(
            context.getStringResource(StringIds.logoutTitle),
            context.getStringResource(StringIds.logoutMessage),
            confirmButtonText = getStringResource(context, StringIds.logoutConfirm),
            cancelButtonText = getStringResource(context, StringIds.logoutCancel),
            onConfirmClicked = ::onLogoutConfirmed
        )
    }

    private fun onLogoutConfirmed(dialog: AlertDialog) {
        // Ends the session first and then leaves the screen; the dialog argument is not used.
        UserSession.logout()
        parentContainer?.pop()
    }

    private fun showDeleteAccountDialog() {
        view.alertHandler = AlertDialog.confirmationDialog(
            context.getStringResource(StringIds.deleteAccountTitle),
            context.getStringResource(StringIds.deleteAccountMessage),
            confirmButtonText = getStringResource(context, StringIds.deleteAccountConfirm),
            onConfirmClicked = ::onDeleteAccountConfirmed
        )
    }

    private fun onDeleteAccountConfirmed(dialog: AlertDialog) {
        deleteAccount()
    }

    private fun onSubmitClicked() {
        // An unchanged form closes the screen directly, with no request and no overlay.
        if (view.formChanged) {
            submitProfile()
        } else {
            parentContainer?.pop()
        }
    }

    private fun onDisabledSubmitClicked() {
        view.alertHandler = AlertDialog.okDialog(
            context.getStringResource(StringIds.submitDisabledTitle),
            context.getStringResource(StringIds.submitDisabledMessage)
        )
    }

    private fun submitProfile() {
        // Retry calls this method again, so the request is rebuilt from the fields' current values
        // rather than reusing the failed one.
        pendingRequest?.cancel()
        view.loadingInOverlay = true

        pendingRequest = UpdateProfileRequest(
            image = view.selectedImage,
            firstName = view.firstName.text,
            infix = view.infix.text,
            lastName = view.lastName.text,
            phoneNumber = view.phoneNumber.text,
            time = view.birthDate,
            introduction = view.introduction.text,
            onSuccess = ::onSubmitSuccess,
            onFailure = ::onSubmitFailed
        )
    }

    private fun onSubmitSuccess() {
        view.loadingInOverlay = false
        parentContainer?.pop()
    }

    private fun onSubmitFailed() {
        view.loadingInOverlay = false
        view.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = ::onSubmitRetry
        )
    }

    private fun onSubmitRetry(dialog: AlertDialog) {
        submitProfile()
    }

    private fun deleteAccount() {
        pendingRequest?.cancel()
        view.loadingInOverlay = true

        // This reuses pendingRequest, so confirming a delete while the profile is still loading or
        // saving cancels that request.
        pendingRequest = UserProfileRequest(
            ::onDeleteAccountSuccess,
            ::onDeleteAccountFailed
        )
    }

    private fun onDeleteAccountFailed() {
        view.loadingInOverlay = false
        view.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = ::onDeleteRetry
        )
    }

    private fun onDeleteRetry(dialog: AlertDialog) {
        deleteAccount()
    }

    private fun onDeleteAccountSuccess() {
        // Logout happens before the overlay is cleared and the screen is popped. The failure path
        // leaves the session intact and offers a retry instead.
        UserSession.logout()
        view.loadingInOverlay = false
        parentContainer?.pop()
    }

    private fun loadUser() {
        pendingRequest?.cancel()

        view.loadingInOverlay = true

        // The parser turns the response into a BelraRexUser for populateUser. On error, the
        // parser's output is skipped and a retry/cancel dialog is shown.
        pendingRequest = ItemListRequest(
            url = "users/me",
            parser = BelraRexUser.Companion::fromJSON,
            onSuccess = ::populateUser,
            onError = ::onLoadUserFailed
        )
    }

    private fun populateUser(user: BelraRexUser) {
        // A null imageUrl clears the selected image; otherwise the URL is wrapped as a remote
        // picker image. The overlay is lifted only after every field has been set.
        view.selectedImage = user.imageUrl?.let(::RemoteImagePickerImage)
        view.firstName = TextFieldValue(user.firstName)
        view.infix = TextFieldValue(user.infix)
        view.lastName = TextFieldValue(user.lastName)
        view.emailAddress = TextFieldValue(user.emailAddress)
        view.phoneNumber = TextFieldValue(user.phoneNumber)
        view.birthDate = user.birthDate
        view.introduction = TextFieldValue(user.introduction)
        view.loadingInOverlay = false
    }

    private fun onLoadUserFailed(errorMessage: String, statusCode: Int?) {
        view.loadingInOverlay = false
        // Cancel pops the screen. Retry runs loadUser again, which cancels and replaces
        // pendingRequest.
        view.alertHandler = AlertDialog.retryCancelDialog(onCancelClicked = {
            onLoadFailedBack()
        }, onRetryClicked = {
            onLoadRetry()
        })
    }

    private fun onLoadFailedBack() {
        parentContainer?.pop()
    }

    private fun onLoadRetry() {
        loadUser()
    }
}
