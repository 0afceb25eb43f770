/*
 * Shows the form for the first step of creating a split-bill group. Each field is snapshot state,
 * so both the compose content and the owning screen read and write the same values; memberCard,
 * for example, is set by the screen's picker, and the UI recomposes when it changes. The callbacks
 * are plain vars the screen assigns. parameters() copies the current values for the next step.
 * inputValid is derived from the name, card and terms and gates the Continue button.
 * FormViewModelSheets draws the photo source sheets over the form.
 */
package splitbill.creategroup

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.annotatedTextWithLink
import app.compose.extensions.footerButton
import app.compose.extensions.hasLinkValue
import app.core.AppDimens
import app.forms.FormViewModel
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ZMSingleImagePicker
import app.main.StringIds
import app.res.R
import app.ui.compose.AnnotatedLinkText
import app.ui.compose.FormViewModelSheets
import app.ui.compose.MultiSelectInputField
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme
import wallet.CardItem

/**
 * The group form of the first create step; continuing needs a name, a card and accepted terms.
 */
class CreateGroupScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * TextFieldValue also keeps the cursor and selection; only its text goes into parameters().
     */
    var groupName by mutableStateOf(TextFieldValue())
    var description by mutableStateOf(TextFieldValue())
    /**
     * Set by the picker after a photo is chosen, or through setImage; stays null when none is
     * chosen.
     */
    var image: ImagePickerImage? by mutableStateOf(null)
    /**
     * Written by the screen from the card picker's result; null until a card is chosen.
     */
    var memberCard: CardItem? by mutableStateOf(null)
    var termsAccepted by mutableStateOf(false)

    var onBackButtonClicked: () -> Unit = {}
    var onTermsLinkClicked: () -> Unit = {}
    var onMemberCardPickerClicked: () -> Unit = {}
    var onContinueButtonClicked: () -> Unit = {}

    /**
     * Recomputes only when one of the states it reads changes. For example, a name of "  " is
     * blank, so the result stays false even when a card is chosen and the terms are accepted.
     */
    private val inputValid by derivedStateOf { groupName.text.isNotBlank() && memberCard != null && termsAccepted }

    /**
     * The description may be empty and the image may be null. memberCard can only be non-null here
     * when called from the enabled Continue button.
     */
    fun parameters() = CreateGroupParameters(groupName.text, description.text, image, memberCard, termsAccepted)

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                // imePadding shrinks the column above the keyboard so the footer button stays
                // visible.
                Column(Modifier.fillMaxSize().imePadding()) {
                    topAppBarAndStatusBar(
                        title = { Text(stringResource(R.string.head_create_group)) },
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } }
                    )
                    // weight(1f) gives the scrolling fields the height left over, which keeps
                    // Continue fixed at the bottom.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.spacing),
                        verticalArrangement = Arrangement.spacedBy(AppDimens.spacing)
                    ) {
                        // The star marks the one text field that inputValid requires.
                        labeledField(labelText = stringResource(R.string.split_bill_group_name), star = true) {
                            formTextField(Modifier.fillMaxWidth(), groupName, { groupName = it })
                        }
                        labeledField(labelText = stringResource(R.string.split_bill_group_text)) {
                            formTextField(Modifier.fillMaxWidth(), description, { description = it }, singleLine = false, minLines = 3)
                        }
                        labeledField(labelText = stringResource(R.string.split_bill_group_image)) {
                            // A null file, meaning no photo came back, leaves the current image as
                            // it was.
                            ZMSingleImagePicker(
                                image = image,
                                setImage = { image = it },
                                onAddClicked = { formHandler.choosePhoto { file -> if (file != null) image = LocalImagePickerImage(file) } }
                            )
                        }
                        // Shows an empty value until a card is chosen.
                        MultiSelectInputField(
                            onClick = { onMemberCardPickerClicked() },
                            label = stringResource(StringIds.memberCardPickerTitle),
                            value = memberCard?.title ?: ""
                        )
                        ZMLabeledCheckBox(checked = termsAccepted, onCheckedChange = { termsAccepted = it }) {
                            val termsText = buildAnnotatedString { annotatedTextWithLink(StringIds.termsText, StringIds.termsLink) }
                            // Both checks use hasLinkValue, so only a tap on the link part of the
                            // terms text opens the terms page.
                            AnnotatedLinkText(
                                text = termsText,
                                style = AppTheme.typography.body,
                                canOpenLink = { termsText.hasLinkValue(it) },
                                openLink = { if (termsText.hasLinkValue(it)) onTermsLinkClicked() }
                            )
                        }
                    }
                    // Stays disabled until inputValid holds.
                    ZMButton(onClick = { onContinueButtonClicked() }, modifier = Modifier.footerButton(), enabled = inputValid) {
                        Text(stringResource(R.string.button_continue))
                    }
                }
                // Placed after the Column inside the theme so the sheets are drawn on top of the
                // form.
                FormViewModelSheets(formHandler)
            }
        }
    }
}
