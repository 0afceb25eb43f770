/*
 * Holds a form screen's state as Compose snapshot state: the field list, the validity flag,
 * loading flags and dialog visibility, so composables that read them recompose on change.
 * Replacing the fields always revalidates them, so formValid tracks whether every field's answer
 * is valid. Date and photo requests first store a callback, then show a dialog or launch a picker.
 * A photo comes back through onActivityResult, is copied to a file on an IO coroutine, and is
 * handed to the stored callback on the main thread. Selection dialogs are pushed onto the screen's
 * parent container and write the chosen answer back into the field.
 */
package app.forms

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.compose.extensions.replaceAll
import app.core.AlertDialog
import app.core.ImagePicker
import app.form.FormDefinition
import app.form.FormField
import app.formmenu.FormMenuScreen
import app.picker.OptionItem
import app.screens.Screen
import java.io.File
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FormViewModel(private val screen: Screen) {
    /**
     * One picker serves both camera and gallery, and dispose unregisters its launcher and clears
     * its image directory.
     */
    private val photoPicker = ImagePicker()

    private val fields = mutableStateListOf<FormField>()
    private val pickerVisible = mutableStateOf(false)
    private val dateDialogVisible = mutableStateOf(false)
    private val dateTime = mutableStateOf(OffsetDateTime.now())
    private val alertHandler = mutableStateOf<AlertDialog?>(null)
    private val formValid = mutableStateOf(false)
    private val photoLoading = mutableStateOf(false)
    private val fieldsEnabled = mutableStateOf(true)
    private val loading = mutableStateOf(false)
    private val changed = mutableStateOf(false)

    /**
     * Set by showDatePicker and read back only through getDateCallback; nothing here clears it.
     */
    private var dateCallback: ((OffsetDateTime) -> Unit)? = null
    /**
     * Set by choosePhoto and never cleared, so getHasPhotoCallback stays true once a photo has
     * been requested.
     */
    private var photoCallback: ((File?) -> Unit)? = null
    private var photoFile: File? = null
    /**
     * The running photo copy, if any; the coroutine's finally block clears it and dispose cancels
     * it.
     */
    private var photoJob: Job? = null

    fun dispose() {
        photoJob?.cancel()
        photoPicker.unregisterLauncher()
        photoPicker.clearImageDir(screen.context)
    }

    /**
     * Nothing in this class sets loading back to false, so it stays true until a caller calls
     * setLoading(false).
     */
    fun refreshState() {
        setLoading(true)
        validateFields()
    }

    fun setAlertHandler(alertHandler: AlertDialog?) {
        this.alertHandler.value = alertHandler
    }

    fun getAlertHandler(): AlertDialog? =
        this.alertHandler.value

    fun getDateCallback(): ((OffsetDateTime) -> Unit)? =
        dateCallback

    fun getFields(): SnapshotStateList<FormField> =
        fields

    fun getDateTime(): OffsetDateTime =
        dateTime.value

    fun getHasPhotoCallback(): Boolean =
        photoCallback != null

    fun getIsLoading(): Boolean =
        loading.value

    fun getIsFieldsEnabled(): Boolean =
        fieldsEnabled.value

    fun getIsPhotoLoading(): Boolean =
        photoLoading.value

    fun getIsDateDialogVisible(): Boolean =
        dateDialogVisible.value

    fun getIsPickerVisible(): Boolean =
        pickerVisible.value

    val isPickerVisible: Boolean get() = getIsPickerVisible()

    fun getIsFormValid(): Boolean =
        formValid.value

    fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    /** Whether the user changed the form; an edit is sent only then. */
    val hasChanges: Boolean
        get() = changed.value

    fun setHasChanges(hasChanges: Boolean) {
        changed.value = hasChanges
    }

    fun setFieldsEnabled(fieldsEnabled: Boolean) {
        this.fieldsEnabled.value = fieldsEnabled
    }

    fun setDateTime(dateTime: OffsetDateTime) {
        this.dateTime.value = dateTime
    }

    fun setPhotoLoading(loading: Boolean) {
        photoLoading.value = loading
    }

    fun setDateDialogVisible(visible: Boolean) {
        dateDialogVisible.value = visible
    }

    fun setPickerVisible(visible: Boolean) {
        pickerVisible.value = visible
    }

    fun setFormValid(formValid: Boolean) {
        this.formValid.value = formValid
    }

    /**
     * fields is a val, so the list returned by getFields stays the same object and observers see
     * the new contents; revalidating keeps formValid in step.
     */
    fun setFields(fields: List<FormField>) {
        this.fields.replaceAll(fields)
        validateFields()
    }

    fun updateFields(form: FormDefinition?) {
        // A null form gives an empty list, and all{} on an empty list is true, so a form with no
        // fields counts as valid.
        val definitions = form?.formFields.orEmpty()
        fields.replaceAll(definitions)
        validateFields()
    }

    /**
     * The date is seeded before the dialog is shown, so the dialog never opens with a stale date,
     * and the dialog fetches the callback via getDateCallback.
     */
    fun showDatePicker(startDate: OffsetDateTime, onDateSelected: (OffsetDateTime) -> Unit) {
        setDateTime(startDate)
        dateCallback = onDateSelected
        setDateDialogVisible(true)
    }

    fun choosePhoto(onPhotoSelected: (File?) -> Unit) {
        photoCallback = onPhotoSelected
        val activity = screen.activity
        // With a camera the user chooses a source through the picker flag; without one the gallery
        // opens at once.
        if (photoPicker.hasCamera(activity)) {
            setPickerVisible(true)
        } else {
            photoPicker.pickFromGallery(activity)
        }
    }

    /**
     * Goes straight to the gallery, like choosePhoto's no-camera branch, without touching the
     * picker-visible flag.
     */
    fun requestPermission() {
        val activity = screen.activity
        photoPicker.pickFromGallery(activity)
    }

    fun pickPhoto() {
        val activity = screen.activity
        // Any alert the picker reports is stored so the UI can show it through getAlertHandler.
        photoPicker.launchCameraWithPermission(activity) { alert ->
            setAlertHandler(alert)
        }
    }

    fun openSelectDialog(field: FormField, onSelected: (List<FormField.ChoiceOption>) -> Unit) {
        when (val kind = field.kind) {
            is FormField.FieldKind.MenuFieldKind -> {
                // Only menu fields open a screen, and only when a parent container exists;
                // otherwise onSelected is never called. The answer is set to a mutable copy of the
                // selection before the callback runs.
                screen.parentContainer?.push(FormMenuScreen(kind) { selected ->
                    field.answer = FormField.MenuAnswer(selected.toMutableList())
                    onSelected(selected)
                })
            }
            else -> {}
        }
    }

    fun openOptionDialog(field: FormField, onOptionSelected: (OptionItem?) -> Unit) {
        val currentAnswer = field.answer as? FormField.SelectOption
        // Without a parent container the sheet cannot be shown, so the method returns without
        // calling onOptionSelected.
        val container = screen.parentContainer ?: return
        // A field that is not a picker gets an empty option list.
        val options = (field.kind as? FormField.FieldKind.PickerFieldKind)?.options ?: emptyList()
        // The sheet starts with the current answer preselected when it is a SelectOption, and
        // otherwise with nothing selected.
        val selectedItems = if (currentAnswer != null) mutableListOf(currentAnswer) else ArrayList<FormField.SelectOption>()
        val sheet = SelectableListSheet(
            title = field.label,
            items = options,
            selectedItems = selectedItems,
            onSelected = { selected ->
                field.answer = selected.firstOrNull()
                onOptionSelected(selected.firstOrNull())
            }
        )
        // This overrides the constructor default of false. An optional field can be left empty,
        // and then firstOrNull gives null and the field's answer is cleared.
        sheet.canBeEmpty = !field.required
        container.push(sheet)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null URI is ignored, so neither the photo callback nor photoLoading is touched.
        photoPicker.handleActivityResult(
            requestCode = requestCode,
            resultCode = resultCode,
            intent = data,
            handleImage = { uri ->
                uri?.let { onPhotoPicked(it) }
            }
        )
    }

    private fun onPhotoPicked(photoUri: Uri) {
        loadPhoto(photoUri)
    }

    // Copies the picked image to a file off the main thread, then hands it to the photo callback.
    private fun loadPhoto(photoUri: Uri) {
        // Set on the caller's thread before the job starts, and cleared again in the finally
        // block.
        setPhotoLoading(true)
        // GlobalScope ties the job to no lifecycle, so only the cancel in dispose stops it early.
        photoJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                // photoFile is written on the IO thread and then read on the main thread by the
                // callback.
                photoFile = photoPicker.fetchImageToFile(screen.getContext(), photoUri)
                withContext(Dispatchers.Main) {
                    photoCallback?.invoke(photoFile)
                }
            } catch (e: Exception) {
                // On failure the stack trace is printed and the photo callback gets null.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    photoCallback?.invoke(null)
                }
            } finally {
                photoJob = null
                // Clearing the flag is posted to the main thread because this block runs on the IO
                // dispatcher; it runs on success and on failure alike.
                GlobalScope.launch(Dispatchers.Main) {
                    setPhotoLoading(false)
                }
            }
        }
    }

    /**
     * Every field must pass isAnswerValid, and an empty field list counts as valid.
     */
    fun validateFields() {
        setFormValid(fields.all { field ->
            field.isAnswerValid()
        })
    }
}
