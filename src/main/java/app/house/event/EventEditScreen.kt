/*
 * Turns the create form into an edit form for an existing event by reusing EventCreateScreen and
 * overriding its hooks. Setup fills title, description, image and the full flag from the event,
 * and when day options arrive the event's day, time block and times are preselected. Submitting
 * goes to the event's update path, and success is delivered to NormezoEvent listeners instead of
 * posting a HouseEventRequest. A delete button asks for confirmation, posts to the delete path
 * and, on success, announces the event id and pops back through to an EventScreen.
 */
package app.house.event

import androidx.compose.ui.text.input.TextFieldValue
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventIdRequest
import app.events.EventDayOption
import app.events.GuestHouse
import app.events.NormezoEvent
import app.normezo.event.EventScreen
import okhttp3.Request as RequestBuilder
import okhttp3.RequestBody
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import app.util.KeyboardHelper
import app.util.getStringResource
import nl.fentevex.base.networking.requests.JsonRequest3
import org.json.JSONObject

class EventEditScreen(
    house: GuestHouse,
    private val event: NormezoEvent
) : EventCreateScreen(house) {


    override val mode: EventScreenMode get() = EventScreenMode.Edit

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Runs after the parent set the house image, so the event's image replaces it, even with
        // null when the event has none.
        view.selectedImage = event.imageUrl?.let {
            RemoteImagePickerImage(it)
        }
        view.isFull = event.isFull

        view.titleTextFieldValue = TextFieldValue(event.title)
        view.descriptionTextFieldValue = TextFieldValue(event.description)

        view.onDeleteButtonClicked = this::deleteButtonClicked
    }

    private fun deleteButtonClicked() {
        KeyboardHelper.hideKeyboard(activity)

        view.alertHandler = AlertDialog.confirmationDialog(
            title = "",
            text = getStringResource(context, StringIds.event_delete_confirm_message),
            confirmButtonText = getStringResource(context, StringIds.event_delete_confirm),
            cancelButtonText = getStringResource(context, StringIds.event_delete_cancel),
            onConfirmClicked = this::onDeleteConfirmed,
        )
    }

    private fun onDeleteConfirmed(alert: AlertDialog) {
        deleteEvent()
    }

    private fun deleteEvent() {
        view.isLoadingOverlay = true

        // The delete request is kept in the parent's dayOptionsRequest field, so starting it
        // cancels any day-options load still running and onDestroy cancels it.
        dayOptionsRequest?.cancel()
        dayOptionsRequest = JsonRequest3(
            path = "normezo/events/${event.id}/delete",
            method = this::sendRequest,
            body = JSONObject(),
            onSuccess = this::onDeleteSucceeded,
            failure = { message, code -> onDeleteFailed(message ?: "", code) },
        )
    }


    private fun onDeleteFailed(message: String, code: Int?) {
        view.isLoadingOverlay = false
        view.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = this::onDeleteRetry,
        )
    }

    private fun onDeleteRetry(alert: AlertDialog) {
        deleteEvent()
    }

    private fun sendRequest(builder: RequestBuilder.Builder, body: RequestBody):
            RequestBuilder.Builder {
        // Makes the delete request a POST carrying the empty JSON body.
        return builder.post(body)
    }

    private fun onDeleteSucceeded() {
        view.isLoadingOverlay = false

        val id = event.id

        EventBus2.post(
            EventIdRequest(eventId = id)
        )

        // Pops past this screen up to an EventScreen, since the deleted event should not be shown
        // anymore.
        parentContainer?.popThroughType(EventScreen::class.java)
    }

    override fun showDayOptions(options: List<EventDayOption>) {
        super.showDayOptions(options)

        // Preselect current data
        view.dayOption = view.dayOptions.firstOrNull { it.id == event.dayId }
        view.dayOption?.let { day ->
            view.timeBlock = day.timeBlocks.firstOrNull { it.id == event.timeBlockId }
            // Called before the start and end lookups, which search startTimeOptions and
            // endTimeOptions after the time block is set; a time with no matching entry leaves
            // that field null, which blocks submitting.
            view.updateTimeOptions()
            view.startTime = view.startTimeOptions.firstOrNull { it.time == event.startTime }
            view.endTime = view.endTimeOptions.firstOrNull { it.time == event.endTime }
        }
    }

    override fun publishEvent(submittedEvent: NormezoEvent) {
        // Delivers the edited event straight to the EventBus listeners registered for
        // NormezoEvent, as a one-item list, instead of posting a HouseEventRequest.
        @Suppress("UNCHECKED_CAST")
        val listeners =
            EventBus.listeners()[NormezoEvent::class] as List<(List<NormezoEvent>) -> Unit>?
        listeners?.forEach { it(listOf(submittedEvent)) }
    }

    override fun submitCreate() {
        // Edits reuse the create submit flow with the update path, so validation, form fields and
        // error handling match creation.
        submitEvent("normezo/events/${event.id}/update")
    }
}
