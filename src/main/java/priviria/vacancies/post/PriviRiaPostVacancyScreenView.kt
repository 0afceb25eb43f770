/*
 * Shows the vacancy form in a host view. The app bar is above a scrolling column that holds the
 * category picker, three text inputs and an image picker. The submit button stays pinned below,
 * and the handler overlay, loader and optional alert are composed after it. Form values are public
 * Compose state that the owner can fill in and read, so a change from either side recomposes the
 * form. Back, category and submit taps go to callback properties that do nothing until assigned.
 * The submit button's enabled state comes from canSubmit, which is recomputed from that state on
 * each recomposition.
 */
package priviria.vacancies.post

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.clickableDefaults
import app.compose.extensions.footerButton
import app.core.AlertDialog
import app.core.AppDimens
import app.forms.FormViewModel
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ZMSingleImagePicker
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.FormHandlerOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import app.ui.compose.readOnlyTextField
import app.ui.compose.topAppBarAndStatusBar
import dalnono.PriviRiaVacancyCategory
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * Form to post or edit a vacancy: category (picked on its own screen), title, subtitle,
 * description and one image from camera or gallery. Submit is enabled once category, title and
 * description are filled in.
 */
class PriviRiaPostVacancyScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * While null, the picker row shows the hint text instead of a category title.
     */
    var category by mutableStateOf<PriviRiaVacancyCategory?>(null)
    /**
     * The three texts are plain MutableState holders rather than delegated properties. textInput
     * receives the holder itself and writes typed text back through .value.
     */
    val title = mutableStateOf("")
    val subtitle = mutableStateOf("")
    val description = mutableStateOf("")
    /**
     * Set by a camera or gallery pick, or through the picker's setImage, which can also clear it.
     */
    var image by mutableStateOf<ImagePickerImage?>(null)
    /**
     * This loader is controlled separately from the form handler's own overlay.
     */
    var loadingInOverlay by mutableStateOf(false)
    /**
     * The alert is drawn only while it is non-null and its isVisible is true.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)

    var onBackButtonClicked: () -> Unit = {}
    var onCategoryPickerClicked: () -> Unit = {}
    var onSubmitButtonClicked: () -> Unit = {}

    /**
     * isNotBlank treats whitespace-only text as empty, and subtitle and image are never checked.
     * For example, a set category with title "Barista" and description "   " gives false.
     */
    private val canSubmit: Boolean
        get() = category != null && title.value.isNotBlank() && description.value.isNotBlank()

    init {
        // Match-parent layout params make the compose view fill the host container.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(
                        title = VacancyPostComposables.iconButtonComposable,
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } }
                    )
                    // weight(1f) fills the height between the app bar and the button, and the
                    // column scrolls inside that space.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding)
                    ) {
                        labeledField(Modifier.padding(bottom = AppDimens.verticalPadding), labelText = stringResource(R.string.vacancy_post_category), star = true) {
                            // Taps on the read-only field are caught by this clickable column and
                            // forwarded to onCategoryPickerClicked.
                            Column(Modifier.clickableDefaults(onClick = { onCategoryPickerClicked() })) {
                                readOnlyTextField(text = category?.title ?: stringResource(R.string.vacancy_post_category_hint))
                            }
                        }
                        // The required flag only draws the star. Whether submit is allowed is
                        // decided by canSubmit alone.
                        textInput(R.string.vacancy_post_title, title, required = true)
                        textInput(R.string.vacancy_post_subtitle, subtitle, required = false)
                        textInput(R.string.vacancy_post_description, description, required = true, singleLine = false)
                        labeledField(labelText = stringResource(R.string.vacancy_post_image)) {
                            // A null file from choosePhoto, such as a cancelled pick, leaves the
                            // current image as it is.
                            ZMSingleImagePicker(
                                image = image,
                                setImage = { image = it },
                                onAddClicked = { formHandler.choosePhoto { file -> if (file != null) image = LocalImagePickerImage(file) } }
                            )
                        }
                    }
                    // imePadding lifts the button above the on-screen keyboard while it is open.
                    ZMButton(
                        onClick = { onSubmitButtonClicked() },
                        modifier = Modifier.footerButton().imePadding(),
                        enabled = canSubmit,
                        content = VacancyPostComposables.buttonComposable
                    )
                }
                FormHandlerOverlay(formHandler)
                AnimatedLoaderOverlay(loadingInOverlay)
                // Recomposes whenever alertHandler is replaced, showing the new alert if it is
                // visible.
                alertHandler?.let { if (it.isVisible) alertFromHandler(it) }
            }
        }
    }

    @Composable
    private fun textInput(label: Int, state: MutableState<String>, required: Boolean, singleLine: Boolean = true) {
        // Remembered once per call site and seeded from the state, so the field keeps its cursor
        // and selection, which a plain String cannot hold.
        var value by remember { mutableStateOf(TextFieldValue(state.value)) }
        labeledField(Modifier.padding(bottom = AppDimens.verticalPadding), labelText = stringResource(label), star = required) {
            // Typing writes both value and state, so their texts match on the next pass and the
            // local value keeps its cursor. For example, if the field holds "abc" with the cursor
            // at 1 and the owner sets "xyz", the field shows "xyz" with the cursor at 3.
            // Multi-line inputs start five lines tall.
            formTextField(
                // A text set from outside the field (the edit screen fills the form) replaces the field's.
                textFieldValue = if (value.text == state.value) value else TextFieldValue(state.value, TextRange(state.value.length)),
                onValueChange = { value = it; state.value = it.text },
                capitalization = KeyboardCapitalization.Sentences,
                singleLine = singleLine,
                minLines = if (singleLine) 1 else 5
            )
        }
    }
}
