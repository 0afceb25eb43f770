/*
 * Drives a screen for editing the signed-in user's profile. It fills the editable form fields from
 * a profile, lets the user pick a new picture, and submits changed answers. Setup in
 * installInsetsListener wires the view callbacks, fills the fields from any profile passed in,
 * then loads a fresh profile. Saving validates, uploads a chosen picture first, then submits the
 * field answers. Each request is kept in a field so a repeat cancels the previous one and
 * onDestroy cancels them all, while results are shown as dialogs through screenView.alertHandler.
 */
package app.forms3

import android.content.Intent
import app.ixvario.model.UserProfile
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseOffsetDateTime
import app.compose.extensions.replaceAll
import app.compose.extensions.getStringList
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus
import app.form.FormField
import app.forms.FormViewModel
import app.json.JsonValues
import app.main.StringIds
import app.util.getStringResource
import java.io.File
import nl.fentevex.base.networking.requests.UserRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONArray
import org.json.JSONObject

/**
 * user may be null, in which case the form stays empty until loadUser succeeds; newImageUploaded
 * is invoked after every successful picture upload, before any follow-up save.
 */
open class UserFormScreen protected constructor(private var user: UserProfile?, private val newImageUploaded: () -> Unit) :
    DeferredActionScreen() {
    /**
     * Holding each request lets a retry or a new attempt cancel the one still in flight, and lets
     * onDestroy cancel whatever is left.
     */
    private var loadRequest: UserRequest? = null
    private var uploadRequest: ProfilePictureUploadRequest? = null
    private var saveRequest: UserUpdateRequest? = null
    /**
     * Set only by onImagePicked; while non-null, saveClicked uploads the picture before anything
     * else.
     */
    private var chosenImageFile: File? = null
    protected val presenter: FormViewModel by lazy { FormViewModel(this) }
    /**
     * Built with the same presenter, so the view and the presenter act on one shared
     * FormViewModel.
     */
    protected val screenView: PersonalEditScreenView by lazy { PersonalEditScreenView(context, this, presenter) }

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    public override fun createView(): PersonalEditScreenView = screenView

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Only fields whose config has hasEditInfoOption go into the list, replacing whatever it
        // held before.
        screenView.fields.replaceAll(
            AppConfig.currentUserSettings
                .profileConfig.fields
                .filter { it.hasEditInfoOption }
        )
        // The presenter gets the same list, so validation and change tracking see the answers that
        // populateFields writes into these field objects.
        presenter.setFields(screenView.fields)
        screenView.onBackButtonClicked = {
            exitScreen()
        }
        screenView.onChangeImageClicked = {
            chooseImage()
        }
        screenView.onSaveClicked = ::saveClicked
        // Fields are first filled from the profile given to the constructor, and populateFields
        // returns early when it is null; loadUser then refills them once the fresh profile
        // arrives.
        populateFields()
        loadUser()
    }

    override fun onPause() {
        super.onPause()
        // Dropping the alert handlers on pause keeps dialogs from being shown on the paused
        // screen.
        screenView.alertHandler = null
        presenter.setAlertHandler(null)
    }

    override fun onBackPressed(): Boolean {
        // Back first closes an open picker and consumes the event; only a second press reaches the
        // base handling.
        if (presenter.isPickerVisible) {
            presenter.setPickerVisible(false)
            return true
        }

        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded so the presenter can finish flows it started, such as choosePhoto.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        loadRequest?.cancel()
        saveRequest?.cancel()
        uploadRequest?.cancel()

        presenter.dispose()
    }

    /**
     * An invalid form does nothing more here. Example: with a valid form, no picked picture and no
     * changes, the screen just pops; with a picked picture, the upload runs first and decides what
     * follows.
     */
    private fun saveClicked() {
        presenter.validateFields()

        if (presenter.getIsFormValid()) {
            if (chosenImageFile != null) {
                uploadImage()
                return
            }

            if (presenter.hasChanges) {
                submitForm()
            } else {
                parentContainer?.pop()
            }
        }
    }

    private fun submitForm() {
        val json = JSONObject()
        // Read-only fields are left out of the payload. A visibility value is added under
        // visibilityKey only when the field allows it and the map holds an entry for its id.
        screenView.fields.forEach { field ->
            if (!field.readOnly) {
                json.put(field.fieldId, field.answer)
            }
            if (field.canChangeVisibility) {
                screenView.fieldVisibilities[field.fieldId]?.let { visible ->
                    json.put(field.visibilityKey, visible)
                }
            }
        }
        // Cancelling first means a retry never leaves two save requests running together.
        saveRequest?.cancel()
        screenView.isLoading = true
        saveRequest = UserUpdateRequest(
            json,
            { user -> onSaveSucceeded(user) },
            { errorMessage -> showSaveError(errorMessage) }
        )
    }

    private fun uploadImage() {
        val chosenFile = chosenImageFile ?: return

        uploadRequest?.cancel()
        screenView.isLoading = true
        uploadRequest = ProfilePictureUploadRequest(
            chosenFile,
            onSuccess = { user -> onImageUploadSucceeded(user) },
            onFailure = { showUploadError() }
        )
    }

    private fun onSaveSucceeded(user: UserProfile) {
        screenView.isLoading = false
        // Notify everyone listening for updated user profiles
        @Suppress("UNCHECKED_CAST")
        val listeners = EventBus.listeners[UserProfile::class] as List<(List<UserProfile>) -> Unit>?
        listeners?.forEach { it(listOf(user)) }
        screenView.alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.saveSuccessTitle))
            setTitle(getStringResource(context, StringIds.saveSuccessMessage))
            setConfirmButton(getStringResource(context, StringIds.ok)) {
                goBack()
            }
        }

    }

    private fun goBack() {
        parentContainer?.pop()
    }

    private fun showSaveError(errorMessage: String) {
        screenView.isLoading = false
        screenView.alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.saveErrorTitle))
            // An empty server message falls back to the generic save error text.
            setTitle(errorMessage.ifEmpty { getStringResource(context, StringIds.saveErrorMessage) })
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retrySave()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }

    }

    private fun retrySave() {
        submitForm()
    }

    private fun onImageUploadSucceeded(user: UserProfile) {
        newImageUploaded()

        // If answers also changed, the save runs straight after the upload and the loading state
        // stays on, so the save's own dialog ends the flow.
        if (presenter.hasChanges) {
            submitForm()
        } else {
            screenView.isLoading = false
            screenView.alertHandler = AlertDialog().apply {
                setText(getStringResource(context, StringIds.imageUploadSuccessTitle))
                setTitle(getStringResource(context, StringIds.imageUploadSuccessMessage))
                setConfirmButton(getStringResource(context, StringIds.ok)) {
                    goBackAfterUpload()
                }
            }

        }
    }

    private fun goBackAfterUpload() {
        parentContainer?.pop()
    }

    private fun showUploadError() {
        screenView.isLoading = false
        screenView.alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.imageUploadErrorTitle))
            setTitle(getStringResource(context, StringIds.imageUploadErrorMessage))
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retryUpload()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }

    }

    private fun retryUpload() {
        uploadImage()
    }

    private fun onUserLoaded(user: UserProfile) {
        screenView.isLoading = false
        // Repopulating from the loaded profile overwrites any answers entered before the load
        // finished.
        this.user = user
        populateFields()
    }

    private fun onUserLoadFailed(error: String, code: Int?) {
        screenView.isLoading = false

        screenView.alertHandler = AlertDialog().apply {
            setText(getStringResource(context, StringIds.loadUserErrorTitle))
            setTitle(getStringResource(context, StringIds.loadUserErrorMessage))
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retryLoad()
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }

    }

    private fun retryLoad() {
        loadUser()
    }

    private fun loadUser() {
        loadRequest?.cancel()
        screenView.isLoading = true

        loadRequest = UserRequest(
            isSelf = true,
            onSuccess = { user ->
                onUserLoaded(user)
            },
            onFailure = { message, code ->
                onUserLoadFailed(message, code)
            }
        )
    }

    private fun exitScreen() {
        parentContainer?.pop()
    }

    private fun chooseImage() {
        presenter.choosePhoto { newImage ->
            onImagePicked(newImage)
        }
    }

    private fun onImagePicked(file: File?) {
        // A null file, as when picking is cancelled, keeps any earlier choice.
        if (file != null) {
            chosenImageFile = file
            presenter.refreshState()
            screenView.chosenImageFile = chosenImageFile
        }
    }

    private fun populateFields() {
        val user = this.user ?: return

        screenView.user = user
        // Cleared so visibilities from an earlier profile don't linger; only fields with a flag in
        // booleanFlags get an entry again.
        screenView.fieldVisibilities.clear()

        screenView.fields.forEach { field ->
            when (field.kind) {
                is FormField.FieldKind.SingleLineTextFieldKind,
                FormField.FieldKind.MultiLineTextFieldKind,
                -> {
                    // A missing attribute gives an empty string, so text fields never hold null
                    // here.
                    val text = user.attributes[field.fieldId]?.let {
                        JsonValues.asString(it)
                    } ?: ""
                    field.answer = text
                }
                is FormField.FieldKind.CheckboxFieldKind -> {
                    val checked = user.attributes[field.fieldId]?.let {
                        JsonValues.asBoolean(it)
                    } ?: false
                    field.answer = checked
                }
                is FormField.FieldKind.CheckboxesFieldKind -> {
                    // The attribute must be a JSONArray of ids, which are matched to the field's
                    // options, and unknown ids are dropped. Example: ids ["a","z"] with options a
                    // and b give the set {a}.
                    val selectedOptions = (user.attributes[field.fieldId] as? JSONArray)?.getStringList()?.let { ids ->
                        (field.kind as FormField.FieldKind.CheckboxesFieldKind).options
                            .filter { option -> ids.contains(option.id) }
                            .toSet()
                    } ?: emptySet()
                    field.answer = FormField.CheckboxesAnswer(selectedOptions)
                }
                is FormField.FieldKind.DatePickerFieldKind -> {
                    val dateObj = user.attributes[field.fieldId]
                    // A numeric value is read as epoch seconds first; otherwise a string is parsed
                    // as an offset date-time, and if both fail the answer is null.
                    val timestamp = JsonValues.asLong(dateObj)
                    val answer = (timestamp?.fromEpochSeconds()) ?: JsonValues.asString(dateObj)?.parseOffsetDateTime()
                    field.answer = answer
                }
                is FormField.FieldKind.RadioButtonsFieldKind,
                is FormField.FieldKind.DropdownFieldKind,
                is FormField.FieldKind.PickerFieldKind,
                FormField.FieldKind.ImageUploadFieldKind,
                is FormField.FieldKind.MenuFieldKind,
                is FormField.FieldKind.StepperFieldKind,
                -> {
                    // These kinds are not filled from the profile, so their answers are always
                    // reset to null.
                    field.answer = null
                }
            }
            if (field.canChangeVisibility) {
                val visible = user.booleanFlags[field.fieldId]
                if (visible != null) {
                    screenView.fieldVisibilities[field.fieldId] = visible
                }
            }
        }
    }

    companion object Factory {
        /**
         * The default factory calls the protected constructor directly.
         */
        private var sFactory: (UserProfile?, () -> Unit) -> UserFormScreen = { user: UserProfile?, newImageUpload: () -> Unit -> UserFormScreen(user, newImageUpload) }

        fun getFactory(): (UserProfile?, () -> Unit) -> UserFormScreen = sFactory

        /**
         * Starts with no profile and a no-op upload callback, so the form shows data only after
         * loadUser succeeds.
         */
        fun create(): UserFormScreen = getFactory()(null, {})
    }
}
