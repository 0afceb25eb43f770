/*
 * Shows a reservation summary for one activity and day block, loads the form fields for that pair,
 * and posts the filled-in form as a reservation. Three FormViewModel sections each hold one part
 * of the loaded form and are shared with the view, which renders them and reports back, reserve
 * and terms clicks through callbacks wired in onStart. Each start loads the form: success fills
 * and validates the sections, and failure offers retry or close. Reserving gathers every section's
 * field values into one post. Success posts a ReservationSuccessEvent and returns to the root
 * screen, while onPause cancels pending requests and detaches alerts.
 */
package app.roomreservation.overview

import android.content.Intent
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.ReservationSuccessEvent
import app.forms.FormPostRequest
import app.forms.FormViewModel
import app.main.StringIds
import app.rooms.ActivityCategory
import app.rooms.ReservationForm
import app.rooms.RoomStatus
import app.util.KeyboardHelper
import app.util.Logger
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import org.json.JSONObject

class RoomReservationOverviewScreen(
  private val selectedActivity: ActivityCategory,
  private val selectedDayBlock: RoomStatus,
) : DeferredActionScreen() {

  private val activitySection: FormViewModel by lazy { createActivitySection() }

  private val extrasSection: FormViewModel by lazy { createExtrasSection() }

  private val roomSection: FormViewModel by lazy { createRoomSection() }

  /**
   * Building this list reads each lazy section, so all three are created when the screen is
   * constructed, and the order here is the order used for back handling, validation and posting.
   */
  private val sections: List<FormViewModel> = listOf(activitySection, extrasSection, roomSection)

  /**
   * Kept so a reload or onPause can cancel a form load that is still running.
   */
  private var formRequest: NetworkRequest? = null

  override val view: RoomReservationOverviewScreenView by lazy { createViewInstance() }

  /**
   * Kept so a repeated reserve or onPause can cancel a post that is still running.
   */
  private var submitRequest: FormPostRequest? = null

  init {
    visibility = DeferredActionScreen.Visibility.GONE
  }

  private fun createActivitySection(): FormViewModel {
    return FormViewModel(this)
  }

  private fun createExtrasSection(): FormViewModel {
    return FormViewModel(this)
  }

  private fun createRoomSection(): FormViewModel {
    return FormViewModel(this)
  }

  private fun createViewInstance(): RoomReservationOverviewScreenView {
    return RoomReservationOverviewScreenView(
        context = getContext(),
        lifecycleOwner = this,
        activity = selectedActivity,
        dayBlock = selectedDayBlock,
        formHandlerGeneral = activitySection,
        formHandlerActivity = extrasSection,
        formHandlerRoom = roomSection,
    )
  }

  private fun onBackClick() {
    closeScreen()
  }

  private fun closeScreen() {
    val view = parentContainer
    view?.pop()
  }

  private fun onReserveClick() {
    KeyboardHelper.hideKeyboard(activity)
    postReservation()
  }

  /**
   * Forwards the result only to sections that report a pending photo callback, so sections that
   * did not start a photo request never see it.
   */
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    for (section in sections) {
      if (section.getHasPhotoCallback()) {
        section.onActivityResult(requestCode, resultCode, data)
      }
    }
  }

  override fun createView(): RoomReservationOverviewScreenView {
    return view
  }

  /**
   * Back first closes the first section with an open picker and consumes the press, and only the
   * screen's default handling runs when no picker is open.
   */
  override fun onBackPressed(): Boolean {
    for (section in sections) {
      if (section.isPickerVisible) {
        section.setPickerVisible(false)
        return true
      }
    }
    return super.onBackPressed()
  }

  /**
   * Callbacks are reassigned and the form is reloaded on every start, so returning to the screen
   * fetches fresh fields.
   */
  override fun onStart() {
    super.onStart()
    view.onBackButtonClicked = { onBackClick() }
    view.onReserveButtonClicked = { onReserveClick() }
    view.onTermsLinkClicked = { onTermsClick() }
    loadForm()
  }

  /**
   * Clearing the alert handlers and cancelling both requests stops late responses from showing
   * dialogs while the screen is paused.
   */
  override fun onPause() {
    super.onPause()
    view.alertHandler = null
    for (section in sections) {
      section.setAlertHandler(alertHandler = null)
    }
    formRequest?.cancel()
    submitRequest?.cancel()
  }

  override fun onDestroy() {
    super.onDestroy()
    for (section in sections) {
      section.dispose()
    }
  }

  private fun parseForm(it: JSONObject): ReservationForm {
    return ReservationForm(it)
  }

  private fun loadForm() {
    view.isLoading = true
    formRequest?.cancel()
    // The request is keyed by the selected activity id and the day block's own id and room id, and
    // its parsed result goes to onFormLoaded or onFormError.
    formRequest = ItemListRequest(
        url = "reserve/formfields",
        params = listOf(Pair("activityId", selectedActivity.id), Pair("blockId", selectedDayBlock.id), Pair("roomId", selectedDayBlock.roomId)),
        parser = ::parseForm,
        onSuccess = {
            onFormLoaded(form = it)
        },
        onError = { text, code ->
            onFormError(errorText = text, statusCode = code)
        },
    )
  }

  private fun onFormLoaded(form: ReservationForm) {
    view.form = form
    for (formViewModel in sections) {
      // Fields are cleared first so that a reload or retry replaces the previous fields instead of
      // appending duplicates.
      formViewModel.getFields().clear()
    }
    // The form's general, activity and room lists go to the activity, extras and room sections
    // respectively, matching how the view receives them.
    activitySection.getFields().addAll(elements = form.general)
    extrasSection.getFields().addAll(elements = form.activity)
    roomSection.getFields().addAll(elements = form.room)
    for (formViewModel in sections) {
      formViewModel.validateFields()
    }
    view.isLoading = false
  }

  /**
   * The error text and status code are not used, so every load failure shows the same alert.
   */
  private fun onFormError(
    errorText: String,
    statusCode: Int?,
  ) {
    showLoadError()
  }

  /**
   * Retry runs loadForm again, while cancel pops this screen because there is no form to show.
   */
  private fun showLoadError() {
    val alertDialog = AlertDialog()
    alertDialog.text = getStringResource(context = context, resource = StringIds.formLoadErrorText)
    alertDialog.title = getStringResource(context = context, resource = StringIds.formLoadErrorTitle)
    alertDialog.setConfirmButton(
        title = getStringResource(context = context, resource = StringIds.retryButton),
        buttonClicked = { retryLoadForm() }
    )
    alertDialog.setCancelButton(
        title = getStringResource(context = context, resource = StringIds.cancelButton),
        buttonClicked = { closeScreen() }
    )
    view.alertHandler = alertDialog
  }

  private fun retryLoadForm() {
    loadForm()
  }

  /**
   * Field values are collected at call time, so a retry after a failure posts whatever the user
   * has entered since.
   */
  private fun postReservation() {
    view.isLoading = true
    submitRequest?.cancel()
    // The block timestamp is in epoch seconds and is sent as a date only, using the yyyy-MM-dd
    // pattern, next to the block and activity ids.
    val map = mutableMapOf<String, Any?>(
        "general[date]" to selectedDayBlock.timestamp.fromEpochSeconds().formatDateTimePattern(pattern = "yyyy-MM-dd"),
        "general[blockId]" to selectedDayBlock.id,
        "general[activityId]" to selectedActivity.id,
    )
    // Each field writes under its id2 key, so if two fields share an id2, the one from the later
    // section in the list wins.
    for (section in sections) {
      for (field in section.getFields()) {
        map[field.id2] = field.toJsonValue()
      }
    }
    // The terms flag is sent only when the loaded form asks for the checkbox, and a form that has
    // not loaded counts as false.
    if (view.form?.showTermsCheckbox == true) {
      map["general[termsAccepted]"] = view.termsAccepted
    }
    submitRequest = FormPostRequest("", map, "reserve/reservation", { onReservationSuccess() }, { onReservationFailed(it) })
  }

  private fun onReservationSuccess() {
    view.isLoading = false
    val alertDialog = AlertDialog()
    alertDialog.text = getStringResource(context = context, resource = StringIds.reservationSuccessText)
    alertDialog.title = getStringResource(context = context, resource = StringIds.reservationSuccessTitle)
    alertDialog.setConfirmButton(
        title = getStringResource(context = context, resource = StringIds.reservationSuccessButton),
        buttonClicked = { onReservationConfirmed() }
    )
    view.alertHandler = alertDialog
  }

  /**
   * A server-supplied text is shown in a plain OK dialog, while a failure without text gets a
   * retry dialog that reposts the reservation.
   */
  private fun onReservationFailed(errorText: String?) {
    Logger.error(text = "Failed to post reservation!")
    view.isLoading = false
    if (errorText != null) {
      view.alertHandler = AlertDialog.okDialog(getStringResource(context = context, resource = StringIds.reservationFailedText), errorText)
    } else {
      val alertDialog = AlertDialog()
      alertDialog.text = getStringResource(context = context, resource = StringIds.reservationFailedText)
      alertDialog.title = getStringResource(context = context, resource = StringIds.reservationFailedTitle)
      alertDialog.setConfirmButton(
          title = getStringResource(context = context, resource = StringIds.retryButton),
          buttonClicked = { retryReservation() }
      )
      alertDialog.setCancelButton(
          title = getStringResource(context = context, resource = StringIds.cancelButton)
      )
      view.alertHandler = alertDialog
    }
  }

  private fun retryReservation() {
    postReservation()
  }

  /**
   * The event is posted before the stack is unwound to its root screen.
   */
  private fun onReservationConfirmed() {
    EventBus2.post(event = ReservationSuccessEvent())
    val stack = parentContainer
    stack?.popToRoot()
  }

  /**
   * Opens the terms text page on top of this screen. The page is requested with login required.
   */
  private fun onTermsClick() {
    val stack = parentContainer
    stack?.push(screen = TextPageScreen(requestUrlPath = "textpages/reserveTermsAndConditions", requiresLogin = true))
  }
}
