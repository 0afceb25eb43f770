/*
 * Hosts an edit-profile form in a Compose view: a top bar, a scrolling area with the profile
 * picture header and the form fields, and a footer holding the submit button. All screen data
 * lives in Compose state properties on the view, so an owner sets them and the UI recomposes, and
 * fields edited here write back into those same properties. Actions that need outside handling are
 * exposed as callback properties. Photo picking for both the header picture and the media list
 * goes through the form view model's choosePhoto, and a null result is ignored in both places.
 */
package app.dating.profile

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.clearFocusOnClick
import app.compose.extensions.clickableDefaults
import app.compose.extensions.directionalShadow
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.withDensity
import app.core.AlertDialog
import app.core.AppConfig
import app.core.Dimens
import dating.DatingGender
import app.forms.FormViewModel
import app.forms.showFormFieldsView
import app.ui.compose.FormHandlerOverlay
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ZMImagePicker
import app.main.StringIds
import app.ui.compose.ProfilePictureHeader
import app.ui.compose.ZMButton
import app.ui.compose.showAlertDialog
import app.ui.compose.labeledField
import app.ui.compose.formTextField
import app.ui.compose.MultiSelectInputField
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBar
import ui.theme.AppTheme
import app.util.getStringResource
import nl.fentevex.base.screens.base.ComposeHostScreen
import java.io.File

class DatingEditProfileScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel,
) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * A locally picked picture: when set, it takes precedence over imageUrl in the header and on
     * its own satisfies the picture requirement for submitting.
     */
    var updatedProfilePicture: File? by mutableStateOf(null)
    var screenTitle: String by mutableStateOf(getStringResource(context, StringIds.editProfileTitle))
    var imageUrl: String by mutableStateOf("")
    var description: TextFieldValue by mutableStateOf(TextFieldValue(""))
    var identifiesAs : DatingGender? by mutableStateOf(null)
    var genderPreferences: List<DatingGender> by mutableStateOf(listOf())
    var media: List<ImagePickerImage> by mutableStateOf(listOf())
    var alertHandler: AlertDialog? by mutableStateOf(null)
    var loadingInOverlay by  mutableStateOf(false)

    /**
     * Callbacks start as no-ops, so the matching taps do nothing until the owner assigns them.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onSubmitButtonClicked: () -> Unit = {}
    var submitButtonLabel: String by mutableStateOf(getStringResource(context, StringIds.editProfileSubmitButton))

    var onIdentifiesAsPickerClicked: () -> Unit = {}
    var onGenderPreferencesPickerClicked: () -> Unit = {}
    /**
     * Recomputed whenever a state it reads changes. Example: with imageUrl empty and
     * updatedProfilePicture null but every other field filled, it is false; picking a picture
     * flips it to true. Description is not required.
     */
    val submitButtonEnabled: Boolean by derivedStateOf {
        (imageUrl.isNotEmpty() || updatedProfilePicture != null) && identifiesAs != null &&
                genderPreferences.isNotEmpty() && media.isNotEmpty()
    }

    init {
        // The host view fills its parent in both directions.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.MATCH_PARENT,
            ViewGroup.MarginLayoutParams.MATCH_PARENT
        );

        setupView(composeView)
        // Content is set after setupView, and the whole tree is wrapped in AppTheme so
        // AppTheme.colors resolves inside it.
        composeView.setContent { AppTheme { EditProfileContent() } }
    }

    @Composable
    private fun EditProfileContent() {
        val scrollState = rememberScrollState()
        Column {
            topAppBar(
                title = { ScreenTitleContent() },
                navigationIcon = { BackButtonContent() }
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .background(AppTheme.colors.background)
                    .clearFocusOnClick()
                    .verticalScroll(scrollState)
            ) {
                // The elvis operator prefers the local File and falls back to the URL string, so a
                // fresh pick replaces the remote image in the preview.
                ProfilePictureHeader(
                    data = updatedProfilePicture ?: imageUrl,
                    onChangeImageClicked = {
                        formHandler.choosePhoto { updatedFile ->
                            if (updatedFile != null) {
                                // A null result, such as a cancelled pick, leaves the current
                                // picture unchanged.
                                this@DatingEditProfileScreenView.updatedProfilePicture = updatedFile
                            }
                        }
                    }
                )
                Form()
            }
            Footer()
        }
        // These overlays are emitted after the main column at the content root, outside the
        // column's vertical layout.
        FormHandlerOverlay(formHandler)
        AnimatedLoaderOverlay(loadingInOverlay)
        // An alert is drawn only while a handler is set and reports isVisible; hiding it does not
        // clear alertHandler.
        alertHandler?.let {
            if (it.isVisible) {
                alertFromHandler(it)
            }
        }
    }

    @Composable
    private fun Form(modifier: Modifier = Modifier) {
        Column(
            modifier = modifier
                .padding(horizontal = Dimens.screenPaddingHorizontal, vertical = Dimens.screenPaddingVertical),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            labeledField(labelText = stringResource(StringIds.editProfileDescription)) {
                formTextField(
                    modifier = Modifier.heightIn(min = 180.dp),
                    textFieldValue = description,
                    onValueChange = { description = it },
                    capitalization = KeyboardCapitalization.Sentences,
                    singleLine = false
                )
            }
            labeledField(labelText = stringResource(StringIds.editProfileIdentifiesAs), star = true) {
                MultiSelectInputField(
                    value = identifiesAs?.title ?: "",
                    placeholder = stringResource(StringIds.editProfileIdentifiesAsHint),
                    onClick = { onIdentifiesAsPickerClicked() }
                )
            }
            labeledField(labelText = stringResource(StringIds.editProfileGenderPreferences), star = true) {
                MultiSelectInputField(
                    value = genderPreferences.joinToString { it.title },
                    placeholder = stringResource(StringIds.editProfileGenderPreferencesHint),
                    onClick = { onGenderPreferencesPickerClicked() }
                )
            }
            labeledField(labelText = stringResource(StringIds.editProfileMedia), star = true) {
                ZMImagePicker(
                    images = media,
                    setImages = { media = it },
                    limit = AppConfig.currentUserSettings.datingConfig.maxNumberOfMedia,
                    onAddClicked = {
                        formHandler.choosePhoto { file ->
                            if (file != null) {
                                // Appending builds a new list and reassigns it, so the state
                                // change reaches Compose and the picker recomposes.
                                media = media + LocalImagePickerImage(file)
                            }
                        }
                    }
                )
            }
        }
    }

    @Composable
    private fun Footer(modifier: Modifier = Modifier) {
        Box(modifier = modifier.directionalShadow(VerticalAlignment.TOP)) {
            // Holds the button's measured pixel size, starting at zero until onSizeChanged first
            // reports it.
            var buttonSize by remember { mutableStateOf(IntSize.Zero) }
            ZMButton(
                onClick = { onSubmitButtonClicked() },
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { buttonSize = it },
                enabled = submitButtonEnabled
            ) {
                Text(submitButtonLabel)
            }
            if (!submitButtonEnabled) {
                // Catches taps on the disabled button so the submit handler still runs
                val overlaySize = withDensity { buttonSize.toSize().toDpSize() }
                // Declared after the button inside the Box, the overlay is drawn on top of it and
                // aligned to the Box's top-start corner, where the full-width button also sits.
                Box(
                    Modifier
                        .size(overlaySize)
                        .clickableDefaults(indication = null) { onSubmitButtonClicked() }
                )
            }
        }
    }

}
