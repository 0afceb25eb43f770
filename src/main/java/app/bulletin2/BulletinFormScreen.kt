/*
 * Hosts the form for creating a bulletin of one type. The lazily built view holds the field state,
 * and this screen wires the view's callbacks to category and sender pickers pushed on the parent
 * stack, and to saving. Saving builds a BulletinCreateRequest from the current field values, but
 * only once the form was edited. The result arrives in onSubmitSucceeded or onSubmitFailed, which
 * show dialogs through the view's alert handler that close the screen or retry.
 */
package app.bulletin2

import android.content.Intent
import androidx.compose.ui.text.input.TextFieldValue
import app.core.AlertHandler
import app.core.EventBus
import app.data.request.BulletinTypeAndItemRequest
import app.forms.FormViewModel
import app.main.StringIds
import app.navigation.ScreenStack
import app.util.getStringResource
import nl.fentevex.base.networking.requests.UserRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

internal class BulletinFormScreen(
    private val bulletinType: BulletinType,
    private val sender: ItemSummary? = null,
) : DeferredActionScreen() {
    private var loadRequest: UserRequest? = null
    private var saveRequest: BulletinCreateRequest? = null
    /**
     * Set only by the view's form-item callback and never reset; while it is false, Save closes
     * the screen without sending anything.
     */
    private var formChanged = false

    /**
     * Created on first use; the view, back handling, activity results and onDestroy all share this
     * one instance.
     */
    private val photoPicker by lazy {
        FormViewModel(this)
    }

    override fun createView(): BulletinItemEditScreenView {
        return viewState
    }

    override fun onBackPressed(): Boolean {
        // An open picker takes the back press for itself, so the first back only hides it.
        if (photoPicker.isPickerVisible) {
            photoPicker.setPickerVisible(false)
            return true
        }

        return super.onBackPressed()
    }

    private val viewState by lazy {
        BulletinItemEditScreenView(context, this@BulletinFormScreen, photoPicker, bulletinType)
    }

    init {
        visibility = Visibility.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        photoPicker.onActivityResult(requestCode, resultCode, data)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        viewState.setOnBackButtonClicked(::handleBack)
        viewState.setOnFormItemChanged(::markFormChanged)
        viewState.setOnSaveClicked(::saveClicked)
        viewState.setOnChangeCategoryClicked(::chooseCategory)
        viewState.setOnChangeSenderClicked(::chooseSender)
        // Seeds the sender with the one given at construction; null leaves none selected.
        viewState.getSelectedSender().value = sender
    }

    override fun onPause() {
        super.onPause()

        // Drops any pending dialog from the view while the screen is paused.
        viewState.setAlertHandler(null)
    }

    /**
     * Null when the screen has no parent container; every action that needs it then does nothing.
     */
    private val stack: ScreenStack?
        get() = parentContainer

    private fun chooseCategory() {
        val stack = stack ?: return

        // The current category, if any, becomes a list of zero or one entries for the picker to
        // mark as selected.
        val selectedCategories = viewState.getSelectedCategory().value.let { listOfNotNull(it) }
        stack.push(
            BulletinCategoryPickerScreen(bulletinType, selectedCategories.toMutableList(), ::applyCategory)
        )
    }

    private fun applyCategory(category: BulletinCategory?) {
        viewState.getSelectedCategory().value = category
        // A cleared category (null) empties the text field.
        viewState.getCategoryTextValue().value = TextFieldValue(viewState.getSelectedCategory().value?.title ?: "")
    }

    private fun chooseSender() {
        val stack = stack ?: return

        stack.push(
            BulletinSenderPickerScreen(initialSender = viewState.getSelectedSender().value, ::onSenderSelected)
        )
    }

    private fun onSenderSelected(sender: ItemSummary) {
        viewState.getSelectedSender().value = sender
    }

    private fun handleBack() {
        stack?.pop()
    }

    private fun markFormChanged() {
        formChanged = true
    }

    private fun submitBulletin() {
        val category = viewState.getSelectedCategory().value
        if (category == null) {
            chooseCategory()
            return
        }

        // Cancels an earlier save, for example on a retry, so only the latest request can report
        // back.
        saveRequest?.cancel()
        viewState.setLoading(true)

        // Without a chosen category the category picker is opened instead of sending a request.
        saveRequest = BulletinCreateRequest(
            bulletinType = bulletinType,
            categoryId = category.id,
            ownerId = viewState.getSelectedSender().value?.id,
            title = viewState.getTitleTextValue().value.text,
            description = viewState.getDescriptionTextValue().value.text,
            images = viewState.getChosenImageFiles(),
            onSuccess = ::onSubmitSucceeded,
            onFailure = ::onSubmitFailed,
        )
    }

    private fun onSubmitFailed() {
        viewState.setLoading(false)

        val alertHandler = AlertHandler()
        alertHandler.title = getStringResource(context, StringIds.saveFailedTitle)
        alertHandler.text = getStringResource(context, StringIds.saveFailedMessage)
        // Retry submits again with the field values as they are now, not as they were on the
        // failed attempt.
        alertHandler.setConfirmButton(getStringResource(context, StringIds.retry)) {
            retrySubmit()
        }

        alertHandler.setCancelButton(getStringResource(context, StringIds.cancel))
        viewState.setAlertHandler(alertHandler)
    }

    private fun retrySubmit() {
        submitBulletin()
    }

    private fun onSubmitSucceeded(bulletin: Bulletin) {
        // Subscribers on the bus learn of the new bulletin before the dialog appears.
        EventBus.post(
            BulletinTypeAndItemRequest(bulletinType, bulletin)
        )

        viewState.setLoading(false)

        val alertHandler = AlertHandler()
        alertHandler.title = getStringResource(context, StringIds.saveSucceededTitle)
        alertHandler.text = getStringResource(context, StringIds.saveSucceededMessage)
        // The screen closes only after the user confirms the success dialog.
        alertHandler.setConfirmButton(getStringResource(context, StringIds.ok)) {
            closeAfterSave()
        }

        viewState.setAlertHandler(alertHandler)
    }

    override fun onDestroy() {
        super.onDestroy()

        loadRequest?.cancel()
        saveRequest?.cancel()
        photoPicker.dispose()
    }

    private fun closeAfterSave() {
        stack?.pop()
    }

    private fun saveClicked() {
        if (formChanged) {
            submitBulletin()
        } else {
            stack?.pop()
        }
    }
}
