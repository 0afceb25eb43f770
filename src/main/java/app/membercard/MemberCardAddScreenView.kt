/*
 * Builds a Compose screen, hosted in an Android view, for entering a member card number and
 * attaching a photo. Back navigation and submission are handed to callbacks that the owner of the
 * screen assigns. The fields backed by mutableStateOf are read inside composition, so when outside
 * code sets the inputs, alertHandler or isLoadingOverlay, the screen recomposes. inputValid is
 * derived from the two inputs and decides whether the footer button is enabled. Photo picking goes
 * through formHandler.choosePhoto, and its callback fills the photo input.
 */
package app.membercard

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.labeledField
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.formTextField
import app.ui.compose.topAppBarAndStatusBar
import app.core.AlertDialog
import core.AppConfig
import app.core.AppDimens
import app.compose.extensions.footerButton
import app.forms.FormViewModel
import app.ui.compose.FormViewModelSheets
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ZMSingleImagePicker
import androidx.compose.foundation.layout.imePadding
import main.R
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme

/**
 * formHandler is used for two things: it opens the photo chooser, and it is passed to
 * FormViewModelSheets in the content.
 */
class MemberCardAddScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel
) : ComposeHostScreen(context, lifecycleOwner) {

    // region Vars
    var onBackButtonClicked: () -> Unit = { }
    /**
     * The default is a no-op. The click lambda reads this property when the button is pressed, so
     * a callback assigned after init is still the one that runs.
     */
    var onAddButtonClicked: () -> Unit = {}
    /**
     * The alert is drawn only while this is non-null and its isVisible() returns true. Both
     * conditions are checked again on every recomposition.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)
    var isLoadingOverlay by mutableStateOf(false)
    /**
     * TextFieldValue also holds the selection and cursor, but only its text counts toward
     * inputValid.
     */
    var memberCardNumberInput by mutableStateOf(TextFieldValue())
    /**
     * This stays null until the picker callback or setImage stores an image.
     */
    var memberCardPhotoInput: ImagePickerImage? by mutableStateOf(null)

    // The add button is enabled once both a card number and a photo are provided
    private val inputValid by derivedStateOf { memberCardNumberInput.text.isNotEmpty() && memberCardPhotoInput != null }
    // endregion

    // region Init
    init {
        // MATCH_PARENT in both directions makes the compose view fill its container. It is set
        // before setupView receives the view.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)

        // The content is installed once, from the constructor. Later changes reach the screen only
        // through the observed state fields.
        composeView.setContent {
            provideTheme {
                Column(
                    modifier = Modifier.fillMaxSize().imePadding(),
                    verticalArrangement = Arrangement.Top
                ) {
                    TopBar()
                    ContentView()
                    Footer()
                }

                //Show loader over screen
                AnimatedLoaderOverlay(isLoadingOverlay)

                //Show alert when needed
                val alert = alertHandler
                // Copying into a local val lets the null check smart-cast, because the delegated
                // var could otherwise change between the check and the use.
                if (alert != null && alert.isVisible())
                    alertFromHandler(alert)


                FormViewModelSheets(formHandler)
            }
        }
    }

    @Composable
    private fun ColumnScope.ContentView() {
        // weight(1f) gives this column the height left between the top bar and the footer, which
        // keeps the button at the bottom. The imePadding on the outer column then lifts the button
        // above the keyboard.
        val columnModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.spacing)
            .weight(1f)

        Column(
            modifier = columnModifier,
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacing)
        ) {
            // The instruction text comes from the current user settings. When it is null, no text
            // is shown and the fields move up.
            val msg = AppConfig.currentUserSettings.getString { memberCardsAddInstructionsText }

            msg?.let {
                Text(text = msg, style = AppTheme.typography.body)
            }


            //region card number
            labeledField(labelText = stringResource(R.string.member_card_number_label), field = {
                formTextField(
                    Modifier.fillMaxWidth(),
                    memberCardNumberInput,
                    { memberCardNumberInput = it },
                    autoCorrect = false
                )
            })
            //endregion


            //region image
            labeledField(labelText = stringResource(R.string.member_card_photo), field = {
                ZMSingleImagePicker(
                    image = memberCardPhotoInput,
                    setImage = {
                        memberCardPhotoInput = it
                    },
                    onAddClicked = {
                        formHandler.choosePhoto { file ->
                            if (file != null) {
                                // When file is null, no assignment happens, so any photo already
                                // chosen is kept.
                                memberCardPhotoInput = LocalImagePickerImage(file)
                            }
                        }
                    }
                )
            })
            //endregion
        }
    }

    @Composable
    private fun Footer() {
        val focusManager = LocalFocusManager.current
        val modifier = Modifier.footerButton()
        // Clearing focus first hides the keyboard before the owner's handler runs. For example, a
        // number of "123" with no photo yet leaves inputValid false, so the button stays disabled.
        ZMButton(
            onClick = {
                focusManager.clearFocus()
                onAddButtonClicked()
            },
            modifier = modifier,
            content = { Text(text = stringResource(R.string.member_card_add_button)) },
            enabled = inputValid
        )
    }

    @Composable
    private fun TopBar() {
        Column(modifier = Modifier.fillMaxWidth()) {
            topAppBarAndStatusBar(
                title = { Text(text = stringResource(R.string.member_card_add_title)) },
                navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) }
            )
        }
    }

    // endregion

}
