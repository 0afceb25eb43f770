/*
 * Shows a form whose definition is fetched from `url`, and posts the entered values back.
 * installInsetsListener wires the back and submit buttons and starts loadForm; the parsed
 * FormDefinition is kept in formData, passed to the controller and used later to build the
 * submitted field map. Every request callback clears the loading flag and reports outcomes as
 * dialogs through controller.setAlertHandler. Both requests are held in fields, so starting one
 * cancels the previous one of its kind, and onDestroy cancels both.
 */
package app.forms

import android.content.Intent
import app.core.AlertDialog
import app.form.FormDefinition
import app.main.StringIds
import app.util.Logger
import app.util.getStringResource
import app.util.KeyboardHelper
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Subclasses may override url to load from another path and token, which goes unchanged into
 * FormPostRequest; by default token is null.
 */
open class FormScreen(
    private val formId: String,
    private val defaultNavigationTitle: String = "",
) : DeferredActionScreen() {

    /**
     * Stays null until the first onFormLoaded, so a submit before then sends an empty map because
     * of orEmpty.
     */
    private var formData: FormDefinition? = null

    /**
     * The controller is passed into the view's constructor, so the first access to view also
     * creates the controller.
     */
    override val view: FormScreenView by lazy {
        FormScreenView(context, this, defaultNavigationTitle, controller)
    }

    private val controller: FormViewModel by lazy {
        FormViewModel(this)
    }

    /**
     * For example, a formId of "contact" gives the path "forms/contact".
     */
    open val url = "forms/$formId"

    open val token: String? = null

    /**
     * Held so that a repeated load or submit can cancel the earlier request, and so onDestroy can
     * cancel whatever is still running.
     */
    private var loadRequest: NetworkRequest? = null
    private var submitRequest: FormPostRequest? = null

    init {
        visibility2 = Visibility.GONE
    }

    override fun onPause() {
        super.onPause()
        // clear the alert handlers of view and controller
        view.alertHandler = null
        // While paused no alert handler is set on the view or the controller; a handler returns
        // only when a later callback sets a new one.
        controller.setAlertHandler(null)
    }

    override fun createView() = view

    /**
     * Each call assigns the button handlers again and starts a fresh load, which cancels any load
     * still pending.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        // add listeners
        view.onBackButtonClicked = { goBack() }
        view.onSubmitButtonClicked = { handleSubmit() }
        // start loading
        loadForm()
    }

    override fun onBackPressed(): Boolean {
        // An open picker takes the back press: it is hidden and the event is consumed, so the
        // screen stays.
        if (controller.isPickerVisible) {
            controller.setPickerVisible(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        controller.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests are cancelled before the controller is disposed.
        loadRequest?.cancel()
        submitRequest?.cancel()
        controller.dispose()
    }

    /**
     * The loading flag set here is cleared only by onFormLoaded or showLoadError.
     */
    private fun loadForm() {
        // set loading flag
        view.loading = true
        // cancel running request
        loadRequest?.cancel()
        // load the form data
        loadRequest = ItemListRequest(
            url = url,
            parser = ::FormDefinition,
            onSuccess = this::onFormLoaded,
            onError = this::showLoadError,
        )
    }

    private fun onFormLoaded(form: FormDefinition) {
        // update stored form data
        this.formData = form
        controller.updateFields(formData)
        // set submit button text
        view.submitButtonText = formData?.submitButtonText.orEmpty()
        // set navigation title
        view.navigationTitle = form.title
        // hide loading indicator
        view.loading = false
        view.contentVisible = true
    }

    /**
     * Retry runs loadForm again, which sets the loading flag and replaces the request; Cancel pops
     * the screen.
     */
    private fun showLoadError(error: String, code: Int?) {
        Logger.error("Failed to load form")
        // hide loading indicator
        view.loading = false
        // show alert dialog
        controller.setAlertHandler(AlertDialog().apply {
            text = context.getStringResource(StringIds.loadErrorText)
            title = context.getStringResource(StringIds.loadErrorTitle)
            setConfirmButton(context.getStringResource(StringIds.retry)) {
                // reload form data
                retryLoad()
            }
            setCancelButton(context.getStringResource(StringIds.cancel)) {
                // close screen
                closeAfterLoadError()
            }
        })
    }

    private fun retryLoad() {
        loadForm()
    }

    private fun closeAfterLoadError() {
        // pop the screen
        parentContainer?.pop()
    }

    private fun goBack() {
        // pop the screen
        parentContainer?.pop()
    }

    /**
     * The keyboard is hidden first, so it does not stay open over the loading state or the result
     * dialog.
     */
    private fun handleSubmit() {
        // hide keyboard
        KeyboardHelper.hideKeyboard(activity)
        // submit the form
        submitForm()
    }

    /**
     * The field map is read from formData at the moment of submitting, so a retry sends the values
     * as they are at that time.
     */
    private fun submitForm() {
        // set loading flag
        view.loading = true
        // cancel running request
        submitRequest?.cancel()
        // map of the form's fields
        val fields = formData?.toFieldMap().orEmpty()
        // submit the field values
        submitRequest = FormPostRequest(
            formId,
            fields,
            token,
            this::onSubmitLoadFailed,
            this::onSubmitResult,
        )
    }

    /**
     * The only button, OK, pops the screen.
     */
    private fun onSubmitLoadFailed() {
        // hide loading indicator
        view.loading = false
        // show alert dialog
        controller.setAlertHandler(AlertDialog().apply {
            text = context.getStringResource(StringIds.submitDoneText)
            title = context.getStringResource(StringIds.submitDoneTitle)
            setConfirmButton(context.getStringResource(StringIds.ok)) {
                // close screen
                closeAfterSubmitError()
            }
        })
    }

    private fun closeAfterSubmitError() {
        // pop the screen
        parentContainer?.pop()
    }

    /**
     * A non-null result is shown as the message of an OK dialog. With null, the dialog offers
     * Retry, which submits again; its cancel button has no action attached, so the screen stays
     * open.
     */
    private fun onSubmitResult(result: String?) {
        Logger.error("Failed to submit form")
        // hide loading indicator
        view.loading = false
        // show alert dialog
        if (result != null) {
            // show the returned message
            controller.setAlertHandler(AlertDialog.okDialog(
                context.getStringResource(StringIds.submitErrorText),
                result,
            ))
        }
        else {
            // show regular "retry" dialog
            controller.setAlertHandler(AlertDialog().apply {
                text = context.getStringResource(StringIds.submitErrorText)
                title = context.getStringResource(StringIds.submitErrorTitle)
                setConfirmButton(context.getStringResource(StringIds.retry)) {
                    // submit the form again
                    retrySubmit()
                }
                setCancelButton(context.getStringResource(StringIds.cancel))
            })
        }
    }

    private fun retrySubmit() {
        submitForm()
    }
}
