package app.belrarex.event

import android.content.Intent
import app.compose.extensions.replaceAll
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.HouseEventSubmitRequest
import app.forms.FormParseRequest
import app.forms.FormViewModel
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import app.util.getStringResource
import app.util.KeyboardHelper
import app.util.Logger
import alnotix.EventDayOption
import alnotix.BelraRexEvent
import alnotix.BelraRexHouse
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

/**
 * Shared form for creating and editing an event, backed by [BelraRexCreateEditEventScreenView].
 *
 * Creates an event by default; [EventEditScreen] switches to [Mode.Edit] and its own endpoint.
 */
open class EventFormScreen(
    // House the event belongs to — used to call the correct submit endpoint.
    private val house: BelraRexHouse
) : DeferredActionScreen() {

    // ---------------------------------------------------------------------------
    // Mode — typed constants for event form mode.
    // ---------------------------------------------------------------------------
    enum class Mode { Create, Edit }

    // ---------------------------------------------------------------------------
    // Mode, view, and ViewModel
    // ---------------------------------------------------------------------------

    // Subclasses that edit an existing event override this.
    protected open val mode: Mode = Mode.Create

    /** The Compose-backed screen view for this form. */
    val screen: BelraRexCreateEditEventScreenView by lazy { createScreenView() }
    /** Form ViewModel. */
    private val viewModel: FormViewModel by lazy { createViewModel() }

    private fun createScreenView(): BelraRexCreateEditEventScreenView {
        // screen is built lazily, so mode is read on first use, after a subclass's override of
        // mode has been initialized.
        return BelraRexCreateEditEventScreenView(context, this, viewModel, mode)
    }

    private fun createViewModel(): FormViewModel {
        return FormViewModel(this)
    }

    // ---------------------------------------------------------------------------
    // Network
    // ---------------------------------------------------------------------------

    // Active requests — cancelled on destroy.
    protected var dayOptionsRequest: NetworkRequest? = null
    private var saveRequest: NetworkRequest? = null

    // Converts a raw JSON object from the day-options response into an [EventDayOption].
    private fun dayOptionFromJson(json: JSONObject) = EventDayOption(json)

    // ---------------------------------------------------------------------------
    // Data loading
    // ---------------------------------------------------------------------------

    // Fetches the full list of selectable days/time-blocks.
    private fun loadDayOptions() {
        screen.isLoading = true
        // Cancelling first keeps a retry from running alongside an earlier load.
        dayOptionsRequest?.cancel()
        dayOptionsRequest = PagedListRequest2(
            pageSize = -1,
            path = "events/dayOptions",
            parser = { dayOptionFromJson(it) },
            onSuccess = { _, newItems -> onDayOptionsLoaded(newItems) },
            onError = { _, _ -> onDayOptionsError() }
        )
    }

    // Stops the loading state and shows the loaded day options.
    private fun onDayOptionsLoaded(newItems: List<EventDayOption>) {
        screen.isLoading = false
        applyDayOptions(newItems)
    }

    // Shows the day options; subclasses may also select initial values.
    protected open fun applyDayOptions(options: List<EventDayOption>) {
        screen.dayOptions.replaceAll(options)
        screen.isContentVisible = true
    }

    private fun onDayOptionsError() {
        screen.isLoading = false
        // Dismissing this dialog leaves the screen, and retrying reloads the day options.
        screen.alertHandler = (
            AlertDialog.retryCancelDialog(
                onCancelClicked = { onAlertDismissed(it) },
                onRetryClicked = { onAlertRetry(it) },
            )
        )
    }

    private fun onAlertDismissed(alert: AlertDialog) {
        parentContainer?.pop()
    }

    private fun onAlertRetry(alert: AlertDialog) {
        loadDayOptions()
    }

    // ---------------------------------------------------------------------------
    // Back handling
    // ---------------------------------------------------------------------------

    override fun onBackPressed(): Boolean {
        // Close the picker first if it is open.
        if (viewModel.isPickerVisible) {
            // This consumes the back press, so the screen stays open.
            viewModel.setPickerVisible(false)
            return true
        }
        return super.onBackPressed()
    }

    // ---------------------------------------------------------------------------
    // Submission — subclasses provide the endpoint.
    // ---------------------------------------------------------------------------

    // Submits to the create endpoint; edit mode overrides the endpoint.
    protected open fun submitCreate() {
        // Create posts to the house's path. EventEditScreen overrides this with the event's update
        // path.
        val endpoint = "houses/${house.id}/events/create"
        submitEvent(endpoint)
    }

    protected fun submitEvent(apiPath: String) {
        // Each required field missing here ends submission silently, with no overlay and no alert.
        // submitButtonClicked does not check dayOption or timeBlock itself.
        val optionId = screen.dayOption?.id ?: return
        val timeBlockId = screen.timeBlock?.id ?: return
        val start = screen.startTime?.time ?: return
        val end = screen.endTime?.time ?: return

        // Show blocking overlay while uploading.
        screen.isLoadingOverlay = true

        // The image is added after this map is built, and only for a newly picked local file. A
        // preselected remote image is never re-uploaded.
        val parameters: MutableMap<String, Any?> = mutableMapOf(
            "title" to screen.titleTextFieldValue.text,
            "dayId" to optionId,
            "timeBlockId" to timeBlockId,
            "startTime" to start,
            "endTime" to end,
            "description" to screen.descriptionTextFieldValue.text,
        )

        // Attach an image only when a new photo was selected.
        (screen.selectedImage as? LocalImagePickerImage)?.file?.let { file ->
            parameters["image"] = file
        }
        // Add edit-specific fields.
        if (mode == Mode.Edit) {
            // isFull is sent only in edit mode. Create requests never carry it.
            parameters["isFull"] = screen.isFull
        }

        // Only one save runs at a time; a second tap cancels the earlier request before sending
        // again.
        saveRequest?.cancel()
        saveRequest = FormParseRequest("", parameters, apiPath,
            { onEventParsed(it) },
            { onEventSaved(it as BelraRexEvent) },
            { onSaveFailed(apiPath, it) }
        )
    }

    // Parses the saved event from the server response.
    private fun onEventParsed(json: JSONObject): BelraRexEvent {
        return BelraRexEvent(json)
    }

    private fun onEventSaved(event: BelraRexEvent) {
        screen.isLoadingOverlay = false
        publishEvent(event)
        // Navigate back on success.
        parentContainer?.pop()
    }

    /**
     * A non-null error is shown as the server's message with OK only. A null error offers a retry
     * with the same endpoint.
     */
    private fun onSaveFailed(apiPath: String, error: String?) {
        Logger.error("Failed to save create or edit event!")
        screen.isLoadingOverlay = false

        if (error != null) {
            viewModel.setAlertHandler(AlertDialog.okDialog(
                getStringResource(context, StringIds.saveEventFailedTitle), error
            ))
        } else {
            // The retry rereads all fields from the screen, so edits made since the failure are
            // submitted.
            viewModel.setAlertHandler(AlertDialog.retryCancelDialog(
                onRetryClicked = {
                    submitEvent(apiPath)
                }
            ))
        }
    }

    protected open fun publishEvent(submittedEvent: BelraRexEvent) {
        // Publish the saved event on the event bus.
        EventBus2.post(HouseEventSubmitRequest(house.id, submittedEvent))
    }

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        viewModel.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * In edit mode dayOptionsRequest may hold the delete request, so that is cancelled here too.
     */
    override fun onDestroy() {
        super.onDestroy()
        dayOptionsRequest?.cancel()
        saveRequest?.cancel()
        viewModel.dispose()
    }

    /**
     * Day options load only after the fields are wired, and applyDayOptions may then fill in
     * selections.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()

        // Pre-select the house's existing photo if one is set.
        screen.selectedImage = (house.imageUrl?.let { RemoteImagePickerImage(url = it) })

        // Wire back button.
        screen.onBackButtonClicked = {
            parentContainer?.pop()
        }

        // Wire submit button.
        screen.submitButtonClicked = ::submitButtonClicked

        // Start loading day options.
        loadDayOptions()
    }

    override fun createView() = screen
    override fun onPause() {
        super.onPause()
        // This clears any alert set through the viewModel, such as a save-failure dialog.
        viewModel.setAlertHandler(null)
    }

    // Validates end time is after start time before submitting.
    private fun submitButtonClicked() {
        KeyboardHelper.hideKeyboard(activity)

        val start = screen.startTime ?: return
        val end = screen.endTime ?: return
        // indexOf gives -1 for a value not in the list. With start at index 3, end at 5 passes,
        // while end at 3 or 2 is rejected. An end time missing from its list (-1) is always
        // rejected.
        val startIdx = screen.startTimeOptions.indexOf(start)
        val endIdx = screen.endTimeOptions.indexOf(end)

        // Equal start and end times are rejected as well.
        if (endIdx <= startIdx) {
            screen.alertHandler = (
                AlertDialog.okDialog(
                    title = getStringResource(context, StringIds.invalidTimeRangeTitle),
                    text = getStringResource(
                        context, StringIds.invalidTimeRangeMessage
                    ),
                )
            )
            return
        }

        if (viewModel.hasChanges || mode == Mode.Create) {
            submitCreate()
        } else {
            parentContainer?.pop()
        }
    }
}
