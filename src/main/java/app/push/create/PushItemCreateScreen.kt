/*
 * Drives a form for composing a push notification. The lazily built PushItemCreateScreenView
 * renders the inputs, and this screen answers its callbacks by pushing a target-filter picker or a
 * news picker onto the parent container, then writing their choices back into the view. Submitting
 * goes through a confirmation dialog and then builds a PushRequest from the view's current title,
 * message, filters and news item. On success it posts a PushCreatedEvent and pops itself; on
 * failure it clears the loading overlay and offers a retry that resubmits the same way.
 */
package app.push.create

import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.picker.RequestSelectionScreen
import app.screens.ScreenView
import app.util.getStringResource
import news.NewsItem
import nl.fentevex.base.screens.base.DeferredActionScreen
import push.newspicker.NewsPickerScreen
import pushtarget.PushTarget
import pushcreate.PushCreatedEvent

class PushItemCreateScreen : DeferredActionScreen() {
    /**
     * Built on first access, so createView and every callback share one view instance.
     */
    private val viewModel by lazy {
        createViewModel()
    }

    /**
     * The in-flight submission, kept so a resubmit can cancel it before starting another.
     */
    private var request: PushRequest? = null

    private fun navigateBack() {
        parentContainer?.pop()
    }

    private fun showSubmitAlert() {
        val alertDialog = AlertDialog()
        alertDialog.setTitle(context.getString(StringIds.pushSubmitAlertTitle))
        alertDialog.setText(context.getString(StringIds.pushSubmitAlertText))
        alertDialog.cancelButtonText = context.getString(StringIds.cancel)
        alertDialog.confirmButtonText = context.getString(StringIds.pushSubmitAlertConfirm)
        // From the submit button, submitPush is reached only through this confirm action;
        // cancelling leaves the form untouched.
        alertDialog.confirmAction = { submitFromAlert() }
        viewModel.alertHandler = alertDialog
    }

    private fun submitFromAlert() {
        submitPush()
    }

    override fun createView(): ScreenView
        = viewModel

    /**
     * Wires the view's callbacks after the base listener setup; each lambda only forwards to a
     * private method of this screen.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        viewModel.onBackButtonClicked = {
            navigateBack()
        }
        viewModel.onPushTargetFilterClicked = { title, parents, enableNull, currentSelection ->
            onTargetFiltersSelected(title, parents, enableNull, currentSelection)
        }
        viewModel.onNewsPickerClicked = {
            openNewsPicker(it)
        }
        viewModel.onSubmitButtonClicked = { showSubmitAlert() }
    }

    private fun onTargetFiltersSelected(
        title: String,
        parents: List<PushTarget>,
        enableNull: Boolean,
        currentSelection: PushTarget?
    ) {
        // Opens a picker over push/targetFilterOptions, scoped by the ids of the parents already
        // chosen, joined with commas: parents with ids 3 and 7 send parent=3,7. canBeEmpty lets
        // the user pick no option when enableNull is true.
        parentContainer?.push(
            RequestSelectionScreen(
                title = title,
                requestUrlPath = "push/targetFilterOptions",
                parameters = listOf("parent" to parents.joinToString(",") { it.id }),
                parseItemFunction = { response -> PushTarget(response) },
                canBeEmpty = enableNull,
                selectedItem = currentSelection,
                onSelected = { targetFilter ->
                    applyTargetFilters(parents, targetFilter as PushTarget?)
                }
            )
        )
    }

    /**
     * Replaces the whole filter chain with the parents plus the new pick, e.g. parents [Region]
     * and pick City give [Region, City]; a null pick leaves just the parents, dropping any deeper
     * level chosen before.
     */
    private fun applyTargetFilters(parents: List<PushTarget>, targetFilter: PushTarget?) {
        viewModel.pushTargetFilterOptions = parents + listOfNotNull(targetFilter)
    }


    private fun openNewsPicker(newsItem: NewsItem?) {
        parentContainer?.push(
            NewsPickerScreen(newsItem) {
                // The picker's result replaces the current selection in the view.
                setSelectedNewsItem(it)
            }
        )
    }

    private fun setSelectedNewsItem(newsItem: NewsItem?) {
        viewModel.selectedNewsItem = newsItem
    }

    private fun createViewModel(): PushItemCreateScreenView {
        return PushItemCreateScreenView(context, this)
    }

    /**
     * Shows the overlay first, cancels any earlier request, then constructs a new PushRequest,
     * which sends itself on construction; inputs are read at this moment, so a retry sends the
     * form as it stands then.
     */
    private fun submitPush() {
        viewModel.isLoadingOverlay = true
        request?.cancel()
        request = PushRequest(
            viewModel.titleInput.text,
            viewModel.pushTargetFilterOptions,
            viewModel.messageInput.text,
            viewModel.selectedNewsItem,
            onSuccess = {
                onPushSuccess()
            },
            onFailure = {
                onPushFailure()
            }
        )
    }

    private fun onPushSuccess() {
        viewModel.isLoadingOverlay = false
        // Lets other parts of the app learn of the new push through EventBus2, independent of this
        // screen being popped next.
        EventBus2.post(PushCreatedEvent())
        navigateBack()
    }

    private fun onPushFailure() {
        viewModel.isLoadingOverlay = false
        val failureDialog = AlertDialog()
        failureDialog.setText(context.getStringResource(StringIds.requestFailedText))
        failureDialog.setTitle(context.getStringResource(StringIds.requestFailedTitle))
        // Retry runs submitPush again directly, without the confirmation dialog.
        failureDialog.setConfirmButton(context.getStringResource(StringIds.retry)) {
            retrySubmit()
        }
        failureDialog.setCancelButton(context.getStringResource(StringIds.cancel))
        viewModel.alertHandler = failureDialog
    }

    private fun retrySubmit() {
        submitPush()
    }
}
