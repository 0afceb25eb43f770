package app.ui.compose

import androidx.compose.runtime.Composable
import app.forms.FormViewModel

/**
 * The photo source sheet a [FormViewModel] opens from choosePhoto: camera or gallery.
 */
@Composable
fun FormViewModelSheets(formHandler: FormViewModel) {
    ShowImagePicker(
        visible = formHandler.getIsPickerVisible(),
        onOutsidePressed = { formHandler.setPickerVisible(false) },
        onCameraPressed = {
            formHandler.setPickerVisible(false)
            formHandler.pickPhoto()
        },
        onGalleryPressed = {
            formHandler.setPickerVisible(false)
            formHandler.requestPermission()
        },
    )
}

/**
 * The date picker and the alert a [FormViewModel] raises.
 */
@Composable
fun FormViewModelDialogs(formHandler: FormViewModel) {
    DatePickerAlert(formHandler)
    formHandler.getAlertHandler()?.let { alert ->
        if (alert.isVisible) alertFromHandler(alert)
    }
}

/**
 * Everything a [FormViewModel] draws above its form: the photo sheet, its dialogs and the loader
 * while a picked photo is being copied.
 */
@Composable
fun FormHandlerOverlay(formHandler: FormViewModel) {
    FormViewModelSheets(formHandler)
    FormViewModelDialogs(formHandler)
    AnimatedLoaderOverlay(formHandler.getIsPhotoLoading())
}
