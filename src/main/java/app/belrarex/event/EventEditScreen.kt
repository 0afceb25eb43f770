package app.belrarex.event

import androidx.compose.ui.text.input.TextFieldValue
import app.ui.compose.ZMButtonDefaults
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventIdLookupRequest
import app.imagepicker.RemoteImagePickerImage
import app.belrarex.EventDetailScreen
import app.belrarex.event.EventFormScreen.Mode
import app.main.StringIds
import app.util.getStringResource
import app.util.KeyboardHelper
import alnotix.EventDayOption
import alnotix.BelraRexEvent
import alnotix.BelraRexHouse
import nl.fentevex.base.networking.requests.JsonRequest3
import org.json.JSONObject

/**
 * Edit mode — extends [EventFormScreen] with prefill from the existing event and a delete action.
 */
class EventEditScreen(
    // House the event belongs to.
    house: BelraRexHouse,
    // The existing event to prefill and edit.
    private val event: BelraRexEvent
) : EventFormScreen(house) {

    override val mode: Mode = Mode.Edit

    override fun installInsetsListener() {
        // super runs first, so the image set below replaces the house photo. An event without an
        // image leaves nothing selected.
        super.installInsetsListener()

        // Use the event's own image, if it has one.
        screen.selectedImage = event.imageUrl?.let { RemoteImagePickerImage(url = it) }

        // Set "Mark as FULL" switch to the event's current fullness state.
        screen.isFull = event.isFull

        // Prefill the text fields with the event's current values.
        screen.titleTextFieldValue = TextFieldValue(event.title)
        screen.descriptionTextFieldValue = TextFieldValue(event.description)
        screen.onDeleteButtonClicked = ::deleteButtonClicked
    }

    private fun deleteButtonClicked() {
        KeyboardHelper.hideKeyboard(activity)

        screen.alertHandler = (
            AlertDialog.confirmationDialog(
                title = getStringResource(context, StringIds.deleteEventTitle),
                text = getStringResource(context, StringIds.deleteEventMessage),
                confirmButtonText = getStringResource(context, StringIds.deleteEventConfirm),
                confirmButtonColors = { ZMButtonDefaults.destructiveButtonColors() },
                onConfirmClicked = {
                    onDeleteConfirmed(it)
                },
                onCancelClicked = {},
            )
        )
    }

    override fun applyDayOptions(options: List<EventDayOption>) {
        super.applyDayOptions(options)

        // If no option matches event.dayId, the day stays null and time block and times are not
        // prefilled.
        screen.dayOption = screen.dayOptions.firstOrNull { it.id == event.dayId }

        // Prefill time block and times from event
        screen.dayOption?.let { dayOption ->
            screen.timeBlock = dayOption.timeBlocks.firstOrNull { it.id == event.timeBlockId }
            // This runs after timeBlock is set and before the lookups below, which search
            // startTimeOptions and endTimeOptions.
            screen.resetTimeOptions()
            screen.startTime = screen.startTimeOptions.firstOrNull { it.time == event.startTime }
            screen.endTime = screen.endTimeOptions.firstOrNull { it.time == event.endTime }
        }
    }

    /**
     * Listeners registered for BelraRexEvent are called directly, each with a one-element list.
     * HouseEventSubmitRequest is not posted in edit mode.
     */
    override fun publishEvent(submittedEvent: BelraRexEvent) {
        // Hand the saved event to every listener registered for its type.
        val events = arrayOf(submittedEvent)
        @Suppress("UNCHECKED_CAST")
        val listeners = EventBus.listeners[BelraRexEvent::class] as List<(List<Any>) -> Unit>?
        listeners?.forEach { it(events.toList()) }
    }

    private fun onDeleteConfirmed(it: AlertDialog) {
        // User confirmed deletion
        sendDeleteRequest()
    }

    private fun sendDeleteRequest() {
        screen.isLoadingOverlay = true

        // Storing the delete in dayOptionsRequest means onDestroy cancels it as well.
        dayOptionsRequest?.cancel()
        dayOptionsRequest = JsonRequest3(
            path = "events/${event.id}/delete",
            method = { post(it) },
            body = JSONObject(),
            onSuccess = { onDeleted() },
            failure = { _, _ -> onDeleteError() },
        )
    }

    private fun onDeleteError() {
        screen.isLoadingOverlay = false

        screen.alertHandler = (AlertDialog.retryCancelDialog(
            onRetryClicked = {
                // Try again
                sendDeleteRequest()
            }
        ))
    }

    private fun onDeleted() {
        screen.isLoadingOverlay = false

        // Posting the deleted id lets listeners drop the event. Popping through EventDetailScreen
        // then leaves this form and the deleted event's detail.
        EventBus2.post(EventIdLookupRequest(event.id))

        parentContainer?.popThroughType(EventDetailScreen::class.java)
    }

    /**
     * An edit submits to the event's update path with the same fields plus isFull.
     */
    override fun submitCreate() {
        submitEvent("events/${event.id}/update")
    }
}
