/*
 * Drives a form screen that creates a guest-house event. Setup in installInsetsListener wires the
 * view's buttons and requests the day options, and the loaded options fill the view's pickers.
 * Submitting checks the chosen times, builds a form map from the view's fields and sends it to a
 * path chosen by submitCreate. A parsed success is published and the screen is popped, while
 * failures raise alerts that can retry the same path. The open members (mode, showDayOptions,
 * submitCreate, publishEvent) are the hooks a subclass overrides to turn this into an edit flow.
 */
package app.house.event

import android.content.Intent
import app.compose.extensions.replaceAll
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.HouseEventRequest
import app.events.EventDayOption
import app.events.GuestHouse
import app.events.NormezoEvent
import app.forms.FormParseRequest
import app.forms.FormViewModel
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import app.util.KeyboardHelper
import app.util.Logger
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

open class EventCreateScreen(private val house: GuestHouse) : DeferredActionScreen() {
    /**
     * Protected so a subclass can store its own request here, which is then cancelled on reload
     * and in onDestroy.
     */
    protected var dayOptionsRequest: NetworkRequest? = null
    private var submitRequest: NetworkRequest? = null
    /**
     * Built on first access and given mode, which is read through the open getter, so a subclass's
     * mode reaches the view.
     */
    override val view: NormezoCreateEditEventScreenView by lazy {
        NormezoCreateEditEventScreenView(context, this, viewModel, mode)
    }
    private val viewModel: FormViewModel by lazy {
        createViewModel(this)
    }

    override fun createView(): NormezoCreateEditEventScreenView {
        return view
    }

    init {
        visibility = Visibility.GONE
    }

    private fun createViewModel(screen: EventCreateScreen): FormViewModel {
        return FormViewModel(screen)
    }

    /**
     * Used as the setup point: the house image becomes the default selection, callbacks are wired,
     * and the day options load starts.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()

        view.selectedImage = house.imageUrl?.let {
            RemoteImagePickerImage(it)
        }

        view.onBackButtonClicked = {
            this.onBackClicked()
        }
        view.submitButtonClicked = this::submitButtonClicked

        loadDayOptions()
    }

    override fun onPause() {
        super.onPause()
        // Clears the view model's alert when the screen pauses.
        viewModel.setAlertHandler(null)
    }

    private fun loadDayOptions() {
        view.isLoading = true
        // Any earlier load is cancelled before it is replaced, so a retry never leaves two loads
        // whose callbacks both update the view.
        dayOptionsRequest?.cancel()
        dayOptionsRequest = PagedListRequest2(
            pageSize = -1,
            path = "normezo/events/dayOptions",
            parser = this::parseDayOption,
            onSuccess = this::onDayOptionsLoaded,
            onError = this::onDayOptionsFailed,
        )
    }

    private fun parseDayOption(json: JSONObject): EventDayOption {
        return EventDayOption(json)
    }

    private fun onDayOptionsLoaded(totalCount: Int, dayOptions: List<EventDayOption>) {
        view.isLoading = false
        showDayOptions(dayOptions)
    }

    protected open fun showDayOptions(options: List<EventDayOption>) {
        // Can be overridden by subclasses
        view.dayOptions.replaceAll(options)
        // Content is shown only once options arrive; on failure it stays hidden behind the retry
        // dialog.
        view.isContentVisible = true
    }

    private fun onDayOptionsFailed(message: String, code: Int?) {
        view.isLoading = false

        view.alertHandler =
            AlertDialog.retryCancelDialog(
                onCancelClicked = this::onAlertDismissed,
                onRetryClicked = this::onDayOptionsRetry
            )
    }

    private fun onAlertDismissed(alert: AlertDialog) {
        parentContainer?.pop()
    }

    private fun onDayOptionsRetry(alert: AlertDialog) {
        loadDayOptions()
    }

    override fun onBackPressed(): Boolean {
        // Back first closes an open picker and consumes the press; only otherwise does the default
        // back handling run.
        if (viewModel.isPickerVisible) {
            viewModel.setPickerVisible(false)
            return true
        }
        return super.onBackPressed()
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun submitButtonClicked() {
        KeyboardHelper.hideKeyboard(activity)

        val startTime = view.startTime ?: return
        val endTime = view.endTime ?: return

        // Times are compared by their position in the option lists, not by value. With start at
        // index 3, an end at index 3 or below is rejected; an end at index 4 passes.
        val startIndex = view.startTimeOptions.indexOf(startTime)
        val endIndex = view.endTimeOptions.indexOf(endTime)
        if (endIndex <= startIndex) {
            view.alertHandler = AlertDialog.okDialog(
                getStringResource(context, StringIds.event_invalid_time_title),
                getStringResource(context, StringIds.event_invalid_time_message),
            )
            return
        }

        // In Edit mode with no changes the screen just closes without a request; Create always
        // submits.
        if (viewModel.hasChanges || mode == EventScreenMode.Create) {
            submitCreate()
        } else {
            parentContainer?.pop()
        }
    }

    protected open fun submitCreate() {
        val path = "normezo/houses/${house.id}/events/create"
        submitEvent(path)
    }

    protected fun submitEvent(path: String) {
        // All four selections are required; if any is missing this returns silently, before the
        // loading overlay is shown.
        val day = view.dayOption?.id ?: return
        val timeBlock = view.timeBlock?.id ?: return
        val startTimeString = view.startTime?.time ?: return
        val endTimeString = view.endTime?.time ?: return

        view.isLoadingOverlay = true

        val form = buildMap<String, Any?> {
            this["title"] = view.titleTextFieldValue.text
            this["dayId"] = day
            this["timeBlockId"] = timeBlock
            this["startTime"] = startTimeString
            this["endTime"] = endTimeString
            this["description"] = view.descriptionTextFieldValue.text

            // Only a locally picked file is sent; a remote image, such as the prefilled house or
            // event image, adds no image field.
            val curImage = view.selectedImage
            val imageFile = (curImage as? LocalImagePickerImage)?.file
            if (imageFile != null) {
                this["image"] = imageFile
            }

            // isFull is sent only when editing.
            if (mode == EventScreenMode.Edit) {
                this["isFull"] = view.isFull
            }
        }

        // A previous submit is cancelled so a retry replaces it rather than running beside it.
        submitRequest?.cancel()
        submitRequest = FormParseRequest(
            formId = "",
            body = form.toMutableMap(),
            submitUrl = path,
            parseItemFunction = this::parseEvent,
            onSuccess = { onSubmitSucceeded(it as NormezoEvent) },
            onFailure = { error ->
                onSubmitFailed(path, error)
            },
        )
    }

    private fun parseEvent(json: JSONObject): NormezoEvent {
        return NormezoEvent(json)
    }

    private fun onSubmitSucceeded(newItem: NormezoEvent) {
        view.isLoadingOverlay = false

        publishEvent(newItem)

        parentContainer?.pop()
    }

    protected open fun publishEvent(submittedEvent: NormezoEvent) {
        EventBus2.post(
            HouseEventRequest(
                houseId = house.id,
                event = submittedEvent
            )
        )
    }

    private fun onSubmitFailed(path: String, error: String?) {
        Logger.error("Failed to save create or edit event!")

        view.isLoadingOverlay = false
        // A server message is shown in an OK dialog; a null error gets a retry dialog that
        // resubmits to the same path.
        if (error != null) {
            viewModel.setAlertHandler(AlertDialog.okDialog(
                getStringResource(context, StringIds.event_save_failed_title),
                error
            ))
        } else {
            viewModel.setAlertHandler(AlertDialog.retryCancelDialog { alert ->
                onAlertRetryWithPath(path, alert)
            })
        }
    }

    private fun onAlertRetryWithPath(path: String, alert: AlertDialog) {
        submitEvent(path)
    }

    protected open val mode: EventScreenMode get() = EventScreenMode.Create

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        dayOptionsRequest?.cancel()
        submitRequest?.cancel()

        viewModel.dispose()
    }

    enum class EventScreenMode {
        Create,
        Edit,
    }
}
