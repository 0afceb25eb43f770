/*
 * Drives the detail screen for one calendar item. It fetches the item by id, binds it to a lazily
 * built CalendarDetailScreenView, and turns the view's callbacks into navigation, enrolment form
 * submission, unregistering and external sign-up links. Requests are kept in three nullable
 * fields, so starting a new request of the same kind cancels the earlier one and onDestroy cancels
 * all three. Item loading and the sign-up link share a single field. Alerts go either to
 * screenView.alertHandler or through the FormViewModel controller. A successful enrolment,
 * unregister or registration result posts CalendarChangedEvent and reloads the item.
 */
package app.calendar.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import ixvario.screen.IxvarioItem
import app.ixvario.detail.ItemDetailScreen
import app.calendar.enrolledusers.CalendarEnrolledUsersScreen
import app.calendar.invite.CalendarInviteScreen
import app.calendar2.AppDomainConfig
import app.calendar2.CalendarChangedEvent
import app.calendar2.CalendarItem
import app.compose.extensions.openUrl
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus2
import app.form.FormDefinition
import app.forms.FormPostRequest
import app.forms.FormViewModel
import app.main.StringIds
import app.util.KeyboardHelper
import app.util.Logger
import app.util.getStringOrNull
import app.util.getStringOrThrow
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

/**
 * Built from an item id, and the item is fetched from "$basePath/$calendarItemId". The secondary
 * constructor also seeds a known item so it can be shown before the fetch returns.
 */
open class CalendarDetailScreen(

    private val calendarItemId: String

) : DeferredActionScreen() {



    /**
     * Last bound item; it stays null until it is seeded or loaded, and bindCalendarItem does
     * nothing while it is null.
     */
    private var calendarItem: CalendarItem? = null
    /**
     * Holds the enrolment form of the current EnrolAction, despite its name; submitForm reads its
     * id, and bindCalendarItem resets it to null for every other action.
     */
    private var enrollmentInfo: FormDefinition? = null
    /**
     * Shared by loadCalendarItem and startSignUpLink, so starting either one cancels the other's
     * pending request.
     */
    private var signUpRequest: NetworkRequest? = null
    private var formSubmitRequest: FormPostRequest? = null
    private var unregisterRequest: NetworkRequest? = null
    /**
     * Set when an external sign-up page is opened, so dispatchResume reloads the item once the
     * user comes back.
     */
    private var needsRefresh: Boolean = false
    /**
     * Built lazily because createScreenView needs context, so it must not be touched before the
     * screen has one.
     */
    private val screenView: CalendarDetailScreenView by lazy { createScreenView() }
    private val controller: FormViewModel by lazy { FormViewModel(this) }

    /**
     * Open so subclasses can point the item and unregister requests at another endpoint; with the
     * default, item 42 loads from "calendar/42".
     */
    protected open val basePath: String = "calendar"

    init {
        visibility2 = Visibility.GONE
    }

    /**
     * Stores the passed item so the first bindCalendarItem call in installInsetsListener can show
     * it at once.
     */
    constructor(calendarItem: CalendarItem) : this(calendarItem.itemId) {
        this.calendarItem = calendarItem
    }

    /**
     * Sets the refreshing indicator, and handleItemLoaded or showLoadError clears it again.
     */
    private fun loadCalendarItem() {
        signUpRequest?.cancel()
        screenView.isRefreshing = true

        val path = "$basePath/$calendarItemId"

        val request = ItemListRequest(
            url = path,
            parser = { it: JSONObject -> CalendarItem(it) },
            authenticated = true,
            onSuccess = { item: CalendarItem -> handleItemLoaded(item) },
            onError = { err, code -> showLoadError(err, code) }
        )
        signUpRequest = request
    }

    /**
     * On success, stores the fresh item and rebinds the whole view from it.
     */
    private fun handleItemLoaded(item: CalendarItem) {
        screenView.isRefreshing = false
        calendarItem = item
        bindCalendarItem()
    }

    /**
     * Offers a retry that repeats the same load, or a cancel that simply leaves the current
     * content in place.
     */
    private fun showLoadError(error: String, code: Int?) {
        screenView.isRefreshing = false
        val alert = AlertDialog().apply {
            text = getStringResource(context, StringIds.loadErrorText)
            title = getStringResource(context, StringIds.loadErrorTitle)
            setConfirmButton(getStringResource(context, StringIds.retryButton)) { retryLoad() }
            setCancelButton(getStringResource(context, StringIds.cancelButton))
        }
        screenView.alertHandler = alert
    }

    private fun retryLoad() {
        loadCalendarItem()
    }


    /**
     * Copies the item into the view and configures the form. For an EnrolAction, the form fields
     * are shown and enabled only when enrollmentInfo says enrolment is possible. For example, if
     * enrollmentPossible is false, the fields are shown but disabled. Any other action clears the
     * form and disables the fields.
     */
    private fun bindCalendarItem() {
        val item = calendarItem ?: return
        screenView.calendarItem = item
        screenView.imageUrl = item.imageUrl
        screenView.htmlString = item.text
        screenView.title = item.title

        val enrolAction = item.action as? CalendarItem.Action.EnrolAction
        enrollmentInfo = enrolAction?.form
        controller.updateFields(enrolAction?.form)
        // This local shadows the enrollmentInfo field, which is why the next steps use
        // this.enrollmentInfo to mean the form.
        val enrollmentInfo = enrolAction?.enrollmentInfo
        controller.setFieldsEnabled(enrollmentInfo != null && enrollmentInfo.enrollmentPossible)

        // Pull-to-refresh is turned off while an enrolment form is present.
        screenView.isPullToRefreshEnabled = this.enrollmentInfo == null
    }

    /**
     * Used by showAlert so that the registration results which call their callback also refresh
     * other listeners and this screen.
     */
    private fun navigateBackAndReload() {
        EventBus2.post(CalendarChangedEvent())
        loadCalendarItem()
    }

    /**
     * Shows the controller's loading state until success, or until failure reaches onEnrollError.
     * Success posts CalendarChangedEvent and reloads the item, so the view reflects the
     * unregistration.
     */
    private fun unregister() {
        controller.setPhotoLoading(true)
        unregisterRequest?.cancel()

        val path = "$basePath/$calendarItemId/unregister"

        val request = JsonRequest3(
            path = path,
            method = { r ->
                post(r)
            },
            body = jsonObjectOf(),
            onSuccess = {
                controller.setPhotoLoading(false)
                EventBus2.post(CalendarChangedEvent())
                loadCalendarItem()
            },
            failure = { err, code -> onEnrollError(err ?: "", code) }
        )

        unregisterRequest = request
    }

    companion object {

        /**
         * Maps a sign-up redirect status to a result dialog. Only "success", "payment-success" and
         * "payment-pending" call onRegistrationFinished when OK is pressed. The two failure
         * statuses just show their message. Null or any other status returns null, and showAlert
         * then clears whatever alert was showing.
         */
        fun buildRegistrationResultAlert(
            context: Context,
            redirectStatus: String?,
            onRegistrationFinished: () -> Unit = {},
        ): AlertDialog? {
            return when (redirectStatus) {
                "success" -> AlertDialog.okDialog(
                    text = getStringResource(context, StringIds.registrationSuccessText),
                    title = getStringResource(context, StringIds.registrationSuccessTitle),
                    onOKClicked = { _ -> onRegistrationFinished() },
                )
                "payment-success" -> AlertDialog.okDialog(
                    text = getStringResource(context, StringIds.paymentSuccessText),
                    title = getStringResource(context, StringIds.paymentSuccessTitle),
                    onOKClicked = { _ -> onRegistrationFinished() },
                )
                "failed" -> AlertDialog.okDialog(
                    text = getStringResource(context, StringIds.registrationFailedText),
                    title = getStringResource(context, StringIds.registrationFailedTitle),
                )
                "payment-pending" -> AlertDialog.okDialog(
                    text = getStringResource(context, StringIds.paymentPendingText),
                    title = getStringResource(context, StringIds.paymentPendingTitle),
                    onOKClicked = { _ -> onRegistrationFinished() },
                )
                "payment-failed" -> AlertDialog.okDialog(
                    text = getStringResource(context, StringIds.paymentFailedText),
                    title = getStringResource(context, StringIds.paymentFailedTitle),
                )
                else -> null
            }
        }
    }

    /**
     * Chooses the footer behaviour by action type. An enrol action asks for confirmation before
     * submitForm runs. The two Congressus actions fetch a sign-up link. A URL action opens its
     * buttonUrl directly. The standard action does nothing.
     */
    private fun handleFooterAction(item: CalendarItem) {
        when (val action = item.action) {
            is CalendarItem.Action.EnrolAction -> {
                // Hides the keyboard before the confirmation dialog appears, since the user may
                // still be typing in the form.
                KeyboardHelper.hideKeyboard(activity)
                val alert = AlertDialog().apply {
                    text = getStringResource(context, StringIds.enrolConfirmText)
                    title = getStringResource(context, StringIds.enrolConfirmTitle)
                    setConfirmButton(getStringResource(context, StringIds.enrolConfirmButton)) { submitForm() }
                    setCancelButton(getStringResource(context, StringIds.cancelButton))
                }
                screenView.alertHandler = alert
            }

            is CalendarItem.Action.EnrolCongressusAction,
            is CalendarItem.Action.TicketCongressusAction -> startSignUpLink()

            is CalendarItem.Action.UrlAction -> context.openUrl(Uri.parse(action.buttonUrl))

            CalendarItem.Action.StandardAction -> Unit
        }
    }

    private fun showViewDetailsAlert() {
        KeyboardHelper.hideKeyboard(activity)
        val alert = AlertDialog.okDialog(
            text = getStringResource(context, StringIds.viewDetailsText),
            title = getStringResource(context, StringIds.viewDetailsTitle),
        )
        screenView.alertHandler = alert
    }

    private fun showUnregisterConfirm() {
        KeyboardHelper.hideKeyboard(activity)
        val alert = AlertDialog.confirmationDialog(
            text = getStringResource(context, StringIds.unregisterConfirmText),
            title = getStringResource(context, StringIds.unregisterConfirmTitle),
            confirmButtonText = getStringResource(context, StringIds.unregisterConfirmButton),
            onConfirmClicked = { unregister() },
        )
        screenView.alertHandler = alert
    }

    /**
     * Returns without doing anything when there is no enrolment form. Each field is sent as
     * fieldId to its JSON value; if two fields share a fieldId, associate keeps the later one.
     */
    private fun submitForm() {
        val formId = enrollmentInfo?.id ?: return

        controller.setPhotoLoading(true)

        val params = controller.getFields().associate { it.fieldId to it.toJsonValue() }
        formSubmitRequest?.cancel()
        val request = FormPostRequest(
            formId = formId,
            body = params,
            onSuccess = { onSubmitSuccess() },
            onFailure = { err -> onSubmitFailed(err) },
        )
        // Kept so a repeated submit or onDestroy can cancel it.
        formSubmitRequest = request
    }

    /**
     * The reload and CalendarChangedEvent happen only when the user presses OK, not as soon as the
     * submit succeeds.
     */
    private fun onSubmitSuccess() {
        controller.setPhotoLoading(false)
        val alert = AlertDialog().apply {
            text = getStringResource(context, StringIds.submitSuccessText)
            title = getStringResource(context, StringIds.submitSuccessTitle)
            setConfirmButton(getStringResource(context, StringIds.okButton)) {
                EventBus2.post(CalendarChangedEvent())
                loadCalendarItem()
            }
        }
        controller.setAlertHandler(alert)
    }

    /**
     * A non-null error becomes the dialog title and only OK is offered. A null error shows a
     * generic dialog that has a retry which calls submitForm again.
     */
    private fun onSubmitFailed(error: String?) {
        Logger.error("Failed to submit form")
        controller.setPhotoLoading(false)

        if (error != null) {
            val alert = AlertDialog.okDialog(
                text = getStringResource(context, StringIds.submitFailedText),
                title = error,
            )
            controller.setAlertHandler(alert)
        } else {
            val alert = AlertDialog().apply {
                text = getStringResource(context, StringIds.submitErrorText)
                title = getStringResource(context, StringIds.submitErrorTitle)
                setConfirmButton(getStringResource(context, StringIds.retryButton)) { submitForm() }
                setCancelButton(getStringResource(context, StringIds.cancelButton))
            }
            controller.setAlertHandler(alert)
        }
    }

    /**
     * Reached only from unregister's failure path, so its retry repeats the unregister request.
     */
    private fun onEnrollError(error: String, code: Int?) {
        controller.setPhotoLoading(false)

        val alert = AlertDialog.retryCancelDialog(
            onRetryClicked = { retryUnregisterFromAlert(it) },
        )
        screenView.alertHandler = alert
    }

    private fun retryUnregisterFromAlert(alertDialog: AlertDialog) {
        unregister()
    }

    private fun onRefreshPulled() {
        loadCalendarItem()
    }

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun openEnrolledUsers() {
        calendarItem?.let { parentContainer?.push(CalendarEnrolledUsersScreen(it)) }
    }

    private fun openInvite() {
        calendarItem?.let { parentContainer?.push(CalendarInviteScreen(it)) }
    }

    private fun openOrganizer(item: IxvarioItem) {
        parentContainer?.push(ItemDetailScreen(item))
    }

    private fun startSignUpLink() {
        screenView.isLoadingInOverlay = true

        val scheme = AppConfig.getEnv().getScheme()
        val host = AppDomainConfig.redirectHost()
        val item = calendarItem
        val status = when (item?.action) {
            is CalendarItem.Action.TicketCongressusAction -> "payment-success"
            else -> "success"
        }
        val redirectUrl = "$scheme://$host/$status"

        signUpRequest?.cancel()

        // Unlike loadCalendarItem and unregister, this path is fixed to "calendar" rather than
        // built from basePath.
        val path = "calendar/$calendarItemId/congressus-sign-up-link"
        val request = ItemListRequest(
            url = path,
            params = listOf("redirectUrl" to redirectUrl),
            parser = { json: JSONObject -> json.getStringOrThrow("url") },
            onSuccess = { url: String -> onSignUpLinkReceived(url) },
            onError = { err, code -> onSignUpError(err, code) },
        )
        signUpRequest = request
    }

    /**
     * Clears the overlay and marks the screen for a reload on resume before leaving the app for
     * the sign-up page.
     */
    private fun onSignUpLinkReceived(url: String) {
        screenView.isLoadingInOverlay = false
        needsRefresh = true
        context.openUrl(Uri.parse(url))
    }

    /**
     * The retry fetches a new link, which rebuilds the redirect URL from the current item.
     */
    private fun onSignUpError(error: String, code: Int?) {
        screenView.isLoadingInOverlay = false
        val alert = AlertDialog.retryCancelDialog(
            onRetryClicked = { retrySignUpLink(it) },
        )
        screenView.alertHandler = alert
    }

    private fun retrySignUpLink(alertDialog: AlertDialog) {
        startSignUpLink()
    }

    private fun createScreenView(): CalendarDetailScreenView {
        return CalendarDetailScreenView(context, this, controller)
    }

    /**
     * Every view callback is attached here, so user actions have no effect until this method has
     * run.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()

        // Wire up screen view listeners.
        screenView.onBackButtonClicked = { navigateBack() }
        screenView.onEnrolledUsersClicked = { openEnrolledUsers() }
        screenView.onInviteButtonClicked = { openInvite() }
        screenView.onOrganizerClicked = { openOrganizer(it) }
        screenView.onFooterButtonClicked = { handleFooterAction(it) }
        screenView.onViewDetailsButtonClicked = { showViewDetailsAlert() }
        screenView.onUnregisterButtonClicked = { showUnregisterConfirm() }
        screenView.onRefreshPulled = { onRefreshPulled() }

        // Show the item known so far, then fetch a fresh copy.
        bindCalendarItem()
        loadCalendarItem()
    }

    /**
     * Drops any open dialog from both the view and the form when the screen pauses, so alerts do
     * not survive a pause.
     */
    override fun onPause() {
        super.onPause()
        screenView.alertHandler = null
        controller.setAlertHandler(null)
    }

    /**
     * Meant to be called with the status taken from the sign-up redirect URL. A null or
     * unrecognised status clears the current alert.
     */
    fun showAlert(redirectStatus: String?) {
        val alert = buildRegistrationResultAlert(context, redirectStatus) {
            navigateBackAndReload()
        }
        screenView.alertHandler = alert
    }

    /**
     * Resets the flag before reloading, so each trip to the external page causes at most one
     * reload.
     */
    override fun dispatchResume() {
        super.dispatchResume()
        if (needsRefresh) {
            needsRefresh = false
            loadCalendarItem()
        }
    }

    /**
     * An open picker takes the back press and is closed. Only when no picker is open does back
     * reach the base screen.
     */
    override fun onBackPressed(): Boolean {
        return if (controller.getIsPickerVisible()) {
            controller.setPickerVisible(false)
            true
        } else super.onBackPressed()
    }

    /**
     * Forwards activity results to the form controller, which handles results for the form's own
     * requests.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        controller.onActivityResult(requestCode, resultCode, data)
    }

    override fun createView() = screenView

    /**
     * Cancels every stored request and disposes the controller. The item load is covered by
     * cancelling signUpRequest, since it uses that field.
     */
    override fun onDestroy() {
        super.onDestroy()
        signUpRequest?.cancel()
        unregisterRequest?.cancel()
        formSubmitRequest?.cancel()
        controller.dispose()
    }
}
