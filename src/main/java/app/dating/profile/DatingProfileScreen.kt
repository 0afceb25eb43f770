/*
 * Shows a form for a dating profile and saves it to the server. The form is filled from the given
 * profile when the insets listener is installed. Picker buttons push selection screens whose
 * choices are written back into the form view. Submitting first uploads a changed profile picture
 * if there is one, then sends the profile; one field tracks whichever of these two requests is
 * current, and either failure offers a retry dialog. A successful save pops the screen and posts
 * an update event unless a subclass overrides onProfileSaved.
 */
package app.dating.profile

import android.content.Intent
import androidx.compose.ui.text.input.TextFieldValue
import app.ixvario.model.UserProfile
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.forms.FormViewModel
import app.forms3.ProfilePictureUploadRequest
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import app.picker.OptionItem
import app.picker.RequestSelectionScreen
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import dating.DatingGender
import dating.DatingProfile
import java.io.File

open class DatingProfileScreen(private val datingProfile: DatingProfile) : DeferredActionScreen() {

    /**
     * Built on first use; the form view gets it as its form handler, and back presses, activity
     * results and destruction are passed on to it.
     */
    val controller by lazy { createController() }
    /**
     * Holds the picture upload or the profile save, whichever started last, so a new submission or
     * onDestroy can cancel it.
     */
    private var saveRequest: NetworkRequest? = null

    protected val formView by lazy { createFormView() }

    init {
        visibility = Visibility.GONE
    }

    private fun createController(): FormViewModel {
        return FormViewModel(this)
    }

    private fun createFormView(): DatingEditProfileScreenView {
        return DatingEditProfileScreenView(
            context = context,
            lifecycleOwner = this,
            formHandler = controller
        )
    }

    /**
     * Open so subclasses can call super and then replace texts. It runs from
     * installInsetsListener, so the form is refilled from datingProfile each time that is called.
     */
    open fun populateForm() {
        formView.imageUrl = datingProfile.imageUrl
        formView.description = TextFieldValue(datingProfile.description)
        formView.identifiesAs = datingProfile.identifiesAs
        formView.genderPreferences = datingProfile.genderPreferences
        // Every existing media item is wrapped as a remote image; SaveDatingProfileRequest sends
        // these back as existing entries by URL.
        formView.media = datingProfile.media.map { media -> RemoteImagePickerImage(media.url) }

        formView.onBackButtonClicked = { handleBack() }
        formView.onIdentifiesAsPickerClicked = { showIdentifiesAsPicker() }
        formView.onGenderPreferencesPickerClicked = { showGenderPreferencesPicker() }
        formView.onSubmitButtonClicked = { onSubmitClicked() }
    }

    open fun onProfileSaved(datingProfile: DatingProfile) {
        parentContainer?.pop()
        EventBus2.post(DatingProfileUpdatedEvent(datingProfile))
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        populateForm()
    }

    override fun createView(): DatingEditProfileScreenView {
        return formView
    }

    private fun handleBack() {
        parentContainer?.pop()
    }

    private fun showIdentifiesAsPicker() {
        parentContainer?.push(
            RequestSelectionScreen(
                title = getStringResource(context, StringIds.identifiesAsPickerTitle),
                requestUrlPath = "dating/genders/identifyAs",
                parseItemFunction = DatingGender.Companion::parse,
                selectedItem = formView.identifiesAs,
                onSelected = { setIdentifiesAs(it as? DatingGender) }
            )
        )
    }

    private fun setIdentifiesAs(gender: DatingGender?) {
        formView.identifiesAs = gender
    }

    private fun showGenderPreferencesPicker() {
        parentContainer?.push(
            RequestSelectionScreen(
                title = getStringResource(context, StringIds.genderPreferencesPickerTitle),
                requestUrlPath = "dating/genders/preferences",
                parseItemFunction = DatingGender.Companion::parse,
                toggleOnRepeat = true,
                selectedItems = formView.genderPreferences.toMutableList<OptionItem>(),
                onSelected = { setGenderPreferences(it.filterIsInstance<DatingGender>()) }
            )
        )
    }

    private fun setGenderPreferences(genders: List<DatingGender>) {
        formView.genderPreferences = genders
    }

    private fun onSubmitClicked() {
        // When the form view reports the submit button as disabled, nothing is sent and an
        // incomplete-profile alert is shown instead.
        if (formView.submitButtonEnabled) {
            submit()
        } else {
            formView.alertHandler = AlertDialog.okDialog(
                title = getStringResource(context, StringIds.incompleteProfileTitle),
                text = getStringResource(context, StringIds.incompleteProfileMessage)
            )
        }
    }

    private fun submit() {
        // With a new picture the save runs only after the upload succeeds (see onImageUploaded);
        // without one the profile is saved directly.
        formView.updatedProfilePicture?.let { updatedProfilePicture ->
            uploadImage(updatedProfilePicture)
        } ?: saveProfile()
    }

    private fun saveProfile() {
        formView.loadingInOverlay = true

        // Cancels the still-tracked request before replacing it, so a repeated submit leaves only
        // one tracked request.
        saveRequest?.cancel()
        saveRequest = SaveDatingProfileRequest(
            description = formView.description.text,
            identifiesAs = formView.identifiesAs,
            genderPreferences = formView.genderPreferences,
            media = formView.media,
            onSuccess = { newDatingProfile -> onSaveSucceeded(newDatingProfile) },
            onFailure = { onSaveFailed() }
        )
    }

    private fun onSaveSucceeded(newDatingProfile: DatingProfile) {
        // The overlay is switched off before handing over to onProfileSaved, which may pop or push
        // screens.
        formView.loadingInOverlay = false
        onProfileSaved(newDatingProfile)
    }

    private fun onSaveFailed() {
        formView.loadingInOverlay = false
        formView.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = ::retrySubmit
        )
    }

    private fun retrySubmit(dialog: AlertDialog) {
        // Retry reruns the whole submit, so if updatedProfilePicture is still set the picture is
        // uploaded again before the save.
        submit()
    }

    private fun uploadImage(file: File) {
        formView.loadingInOverlay = true

        saveRequest?.cancel()
        saveRequest = ProfilePictureUploadRequest(
            image = file,
            onSuccess = { user -> onImageUploaded(user) },
            onFailure = { onImageUploadFailed(file) }
        )
    }

    private fun onImageUploaded(user: UserProfile) {
        // Passes the returned user, as a one-element list, to each listener registered for
        // UserProfile, then continues with the profile save while the overlay stays on.
        EventBus.listeners[UserProfile::class]?.forEach { listener ->
            listener(listOf(user))
        }

        saveProfile()
    }

    private fun onImageUploadFailed(file: File) {
        formView.loadingInOverlay = false
        // The retry captures the same file, so retrying uploads it again rather than reading the
        // form anew.
        formView.alertHandler = AlertDialog.retryCancelDialog(
            onRetryClicked = { dialog -> retryUpload(file, dialog) }
        )
    }

    private fun retryUpload(file: File, dialog: AlertDialog) {
        uploadImage(file)
    }

    override fun onBackPressed(): Boolean {
        return when {
            // An open picker in the controller takes the back press first: it is hidden and the
            // press is reported as handled.
            controller.getIsPickerVisible() -> {
                controller.setPickerVisible(false)
                true
            }

            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        controller.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The tracked request is cancelled and the field cleared before the controller is
        // disposed.
        saveRequest?.cancel()
        saveRequest = null
        controller.dispose()
    }

}
