/*
 * Runs a screen for adding a member card: the form view model and the card view are created
 * lazily, and the view's back and add callbacks are hooked up when the insets listener is
 * installed. Pressing add shows the loading overlay and builds a RegisterMemberCardRequest from
 * the typed number, the photo input and the terms flag. Every one of its four callbacks clears the
 * overlay and shows an alert. The success and upload-failed alerts pop the screen, and the retry
 * alert submits again. The single submitter field is cancelled on each new submit and again on
 * destroy.
 */
package app.membercard

import android.content.Intent
import app.core.AlertDialog
import app.core.EventBus2
import app.forms.FormViewModel
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen

class MemberCardScreen(private val termsAccepted: Boolean) : DeferredActionScreen() {
    /**
     * The view takes the presenter, so the first read of cardView also creates the presenter.
     */
    val cardView: MemberCardAddScreenView by lazy { createCardView() }
    val presenter: FormViewModel by lazy { newPresenter() }

    init {
        this.visibility2 = Visibility.GONE
    }

    private fun newPresenter(): FormViewModel = FormViewModel(this)

    private fun createCardView(): MemberCardAddScreenView =
        MemberCardAddScreenView(context, this, presenter)

    // region upload member card

    private var submitter: RegisterMemberCardRequest? = null

    private fun onAddButtonClicked() {

        cardView.isLoadingOverlay = true

        // a request still running is cancelled before a new one is started
        submitter?.cancel()
        // The lambdas are matched by position to success, upload failure, error with a message,
        // and retry. The number is read from the input at this moment.
        submitter = RegisterMemberCardRequest(
            cardView.memberCardNumberInput.text,
            cardView.memberCardPhotoInput,
            termsAccepted,
            { this.showConfirmCardAlert() },
            { this.showUploadFailedAlert() },
            { this.showErrorAlert(it) },
            { this.showRetryAlert() }
        )
    }

    private fun showErrorAlert(errorMessage: String) {
        cardView.isLoadingOverlay = false
        // Unlike the other alerts, the title here is the message passed in, and the body is a
        // fixed string.
        cardView.alertHandler =
            AlertDialog().also {
                it.text = getStringResource(context, StringIds.errorAlertText)
                it.title = errorMessage
                it.setConfirmButton(getStringResource(context, StringIds.okButton))
            }
    }

    private fun showRetryAlert() {
        cardView.isLoadingOverlay = false
        cardView.alertHandler =
            AlertDialog().also {
                it.text = getStringResource(context, StringIds.retryAlertText)
                it.title = getStringResource(context, StringIds.retryAlertTitle)
                // Retry calls onAddButtonClicked again, so the current input is read anew and the
                // old submitter is cancelled first.
                it.setConfirmButton(getStringResource(context, StringIds.retryButton)) { retrySubmit() }
                it.setCancelButton(getStringResource(context, StringIds.cancelButton))
            }
    }

    private fun retrySubmit() {
        onAddButtonClicked()
    }

    private fun showConfirmCardAlert() {
        cardView.isLoadingOverlay = false
        cardView.alertHandler =
            AlertDialog().also {
                it.text = getStringResource(context, StringIds.cardAddedAlertText)
                // The title is formatted with the card number as it reads when the alert is built.
                it.title = context.getString(StringIds.cardAddedAlertTitle, cardView.memberCardNumberInput.text)
                it.setConfirmButton(getStringResource(context, StringIds.okButton)) { finishWithSuccess() }
            }
    }

    private fun finishWithSuccess() {
        // The event is posted before the screen pops.
        EventBus2.post(CardListView())
        parentContainer?.pop()
    }

    private fun showUploadFailedAlert() {
        cardView.isLoadingOverlay = false
        cardView.alertHandler =
            AlertDialog().also {
                it.text = getStringResource(context, StringIds.uploadFailedAlertText)
                it.title = getStringResource(context, StringIds.uploadFailedAlertTitle)
                it.setConfirmButton(getStringResource(context, StringIds.okButton)) { closeScreen() }
            }
    }

    private fun closeScreen() {
        parentContainer?.pop()
    }

    // endregion

    private fun closeOnBack() {
        parentContainer?.pop()
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        cardView.onBackButtonClicked = { closeOnBack() }
        cardView.onAddButtonClicked = this::onAddButtonClicked
    }

    override fun createView() = cardView

    override fun onBackPressed(): Boolean {
        // While the picker is open, back only hides it and returns true, so the screen stays.
        if (presenter.isPickerVisible) {
            presenter.setPickerVisible(false)
            return true
        }

        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        presenter.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because presenter is lazy, dispose would create it here if it was never used.
        submitter?.cancel()
        presenter.dispose()
    }
}
