/*
 * A screen view for reporting a dating profile. The owning screen reads the entered reason and
 * picked images through getReason and getImages, and pushes loading and alert state in through the
 * two setters. The view reports taps only through onBackButtonClicked and onSubmitClicked, and
 * never sends anything itself. All four private fields are Compose state, so typing, adding
 * images, the loader and alerts each recompose the content. New images come from
 * formHandler.choosePhoto, and FormHandlerOverlay draws whatever UI that handler shows.
 */
package dating.report

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.footerButton
import app.core.AlertDialog
import app.core.AppDimens
import app.forms.FormViewModel
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ZMImagePicker
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.FormHandlerOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * Form to report a dating profile: a required reason and optional screenshots from camera or
 * gallery. Submit is enabled once a reason is entered.
 */
class DatingReportProfileScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    @Suppress("UNUSED_PARAMETER") profileId: String,
    private val profileName: String,
    private val formHandler: FormViewModel
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Held privately; outside code reads the reason only through getReason and cannot change it.
     */
    private var reason by mutableStateOf(TextFieldValue(""))
    private var images by mutableStateOf(listOf<ImagePickerImage>())
    private var loadingInOverlay by mutableStateOf(false)
    private var alertHandler by mutableStateOf<AlertDialog?>(null)

    var onBackButtonClicked: () -> Unit = {}
    var onSubmitClicked: () -> Unit = {}

    @JvmName("reasonValue")
    fun getReason(): TextFieldValue = reason

    @JvmName("imagesValue")
    fun getImages(): List<ImagePickerImage> = images

    /**
     * While true, AnimatedLoaderOverlay is shown over the whole form.
     */
    @JvmName("applyLoadingInOverlay")
    fun setLoadingInOverlay(loading: Boolean) {
        loadingInOverlay = loading
    }

    /**
     * null, or a dialog whose isVisible is false, shows no dialog.
     */
    @JvmName("applyAlertHandler")
    fun setAlertHandler(handler: AlertDialog?) {
        alertHandler = handler
    }

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(
                        title = { Text(stringResource(R.string.dating_report_title, profileName)) },
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } }
                    )
                    // weight(1f) makes only the fields scroll, between the fixed top bar and the
                    // footer button.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // star marks the reason as required. The only thing that enforces this is
                        // the submit button's enabled check below.
                        labeledField(labelText = stringResource(R.string.dating_report_reason), star = true) {
                            // A multi-line field at least 180dp tall, starting sentences with a
                            // capital letter.
                            formTextField(
                                modifier = Modifier.heightIn(min = 180.dp),
                                textFieldValue = reason,
                                onValueChange = { reason = it },
                                capitalization = KeyboardCapitalization.Sentences,
                                singleLine = false
                            )
                        }
                        labeledField(labelText = stringResource(R.string.dating_report_images)) {
                            // limit is null, so no image count is passed to the picker. Each pick
                            // appends to the end of the list, and a null file leaves the list
                            // unchanged. setImages lets the picker replace the whole list.
                            ZMImagePicker(
                                images = images,
                                setImages = { images = it },
                                limit = null,
                                onAddClicked = {
                                    formHandler.choosePhoto { file ->
                                        if (file != null) images = images + LocalImagePickerImage(file)
                                    }
                                }
                            )
                        }
                    }
                    // enabled only when the reason has a non-whitespace character: "   " keeps the
                    // button disabled, and "a" enables it. imePadding lifts the button above the
                    // keyboard.
                    ZMButton(
                        onClick = { onSubmitClicked() },
                        modifier = Modifier.footerButton().imePadding(),
                        enabled = reason.text.isNotBlank(),
                        content = DatingReportComposables.reportButtonLabel
                    )
                }
                // Composed after the form column in this order: the handler's overlay, then the
                // loader, then the alert.
                FormHandlerOverlay(formHandler)
                AnimatedLoaderOverlay(loadingInOverlay)
                alertHandler?.let { if (it.isVisible) alertFromHandler(it) }
            }
        }
    }
}
