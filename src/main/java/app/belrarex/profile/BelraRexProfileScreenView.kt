package app.belrarex.profile

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import java.time.OffsetDateTime
import app.R
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.NavigationBackButton
import app.ui.compose.LabeledCheckBox
import app.ui.compose.labeledField
import app.ui.compose.LoaderOverlay
import app.ui.compose.ProfilePictureHeader
import app.ui.compose.SingleLinkText
import app.ui.compose.ZMAlert
import app.ui.compose.ZMButton
import app.ui.compose.ZMButtonWrapperWithDisabledClickCallback
import app.ui.compose.datePickerButton
import app.ui.compose.formTextField
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.forms.FormViewModel
import app.ui.compose.FormViewModelDialogs
import app.ui.compose.FormViewModelSheets
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ImagePickerImage
import app.compose.extensions.footerButton
import androidx.compose.foundation.layout.imePadding
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.ui.compose.BackButton
import app.ui.compose.LabeledFormField

/**
 * Hosts the profile form as Compose content inside ComposeHostScreen. The owner reads and writes
 * the public state properties and replaces the on…Clicked lambdas to react to user actions. The
 * mode picks the title, the submit label, whether the email field is editable, which bottom
 * section is shown, and the rule for enabling submit.
 */
class BelraRexProfileScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val mode: ProfileMode,
    private val formHandler: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Each public property delegates to a private MutableState. An assignment from outside, such
     * as loadingInOverlay = true, therefore recomposes every part of setContent that reads it,
     * with no explicit refresh call.
     */
    private var loadingInOverlayState: MutableState<Boolean> = mutableStateOf(false)
    var loadingInOverlay: Boolean by loadingInOverlayState

    /**
     * The alert is drawn only while it is non-null and its isShowing is true. Setting it to null
     * or dismissing it removes it on the next recomposition.
     */
    private var alertHandlerState: MutableState<AlertDialog?> = mutableStateOf(null)
    var alertHandler: AlertDialog? by alertHandlerState

    /**
     * This is filled only by the picker callback below. A picker result of null leaves it
     * unchanged. In Create mode a non-null image is one of the conditions for submitEnabled.
     */
    private var selectedImageState: MutableState<ImagePickerImage?> = mutableStateOf(null)
    var selectedImage: ImagePickerImage? by selectedImageState

    // Form
    private var firstNameState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    /**
     * TextFieldValue carries the cursor and selection as well as the text. Validation reads only
     * .text, so moving the cursor changes no derived state.
     */
    var firstName: TextFieldValue by firstNameState

    private var infixState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    var infix: TextFieldValue by infixState

    private var lastNameState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    var lastName: TextFieldValue by lastNameState

    private var emailAddressState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    var emailAddress: TextFieldValue by emailAddressState

    private var phoneNumberState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    var phoneNumber: TextFieldValue by phoneNumberState

    /**
     * The birth date stays null until the date picker returns a value. formValid is false while it
     * is null.
     */
    private var birthDateState: MutableState<OffsetDateTime?> = mutableStateOf(null)
    var birthDate: OffsetDateTime? by birthDateState

    private var introductionState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
    var introduction: TextFieldValue by introductionState

    /**
     * This is toggled only by the checkbox, which is composed only in Create mode. In Edit mode it
     * stays at its initial false and submitEnabled ignores it.
     */
    private var privacyStatementAcceptedState: MutableState<Boolean> = mutableStateOf(false)
    var privacyStatementAccepted: Boolean by privacyStatementAcceptedState

    /**
     * Every edit callback in this class sets this to true, including the image and date callbacks.
     * Nothing here ever sets it back to false.
     */
    private var formChangedState: MutableState<Boolean> = mutableStateOf(false)
    var formChanged: Boolean by formChangedState

    /**
     * derivedStateOf re-evaluates when any state it reads changes. Infix and phone number are
     * optional. The check is isNotEmpty for the names and email but isNotBlank for the
     * introduction: a first name of " " passes, while an introduction of "  " fails.
     */
    private val formValidState: State<Boolean> = derivedStateOf {
        firstName.text.isNotEmpty() && lastName.text.isNotEmpty() && emailAddress.text.isNotEmpty() && birthDate != null && introduction.text.isNotBlank()
    }
    val formValid: Boolean by formValidState

    /**
     * In Edit mode only formValid counts. In Create mode all three must hold. For example, a valid
     * form with a picked image but an unchecked privacy box gives false in Create mode, while the
     * same state in Edit mode gives true.
     */
    private val submitEnabledState: State<Boolean> = derivedStateOf {
        when (mode) {
            ProfileMode.Create -> formValid && selectedImage != null && privacyStatementAccepted
            ProfileMode.Edit -> formValid
        }
    }
    val submitEnabled: Boolean by submitEnabledState

    /**
     * These callbacks default to no-ops, so a tap does nothing until the owner assigns a handler.
     * The lambdas passed to the composables call these properties at tap time, so reassigning one
     * later still takes effect.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onPrivacyStatementClicked: () -> Unit = {}
    var onSubmitButtonClicked: () -> Unit = {}
    var onDisabledSubmitButtonClicked: () -> Unit = {}
    var onLogoutButtonClicked: () -> Unit = {}
    var onDeleteAccountButtonClicked: () -> Unit = {}

    /**
     * The layout params are set before setupView and setContent, so the ComposeView fills its
     * parent both ways before the content is attached.
     */
    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        setupView(composeView)

        composeView.setContent {
            provideTheme {
                // The scroll position is shared by two consumers. The scrolling column writes it,
                // and the top bar reads it to show its shadow: shadowAlpha becomes 1 as soon as
                // the content is scrolled past 0.
                val scrollState = rememberScrollState()

                Column {
                    topAppBarAndStatusBarWithPartShadow(
                        title = {
                            Text(
                                text = stringResource(
                                    when (mode) {
                                        ProfileMode.Create -> R.string.intro_week_profile_create_title
                                        ProfileMode.Edit -> R.string.intro_week_profile_edit_title
                                    }
                                ),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        },
                        navigationIcon = {
                            BackButton(onClick = { onBackButtonClicked() })
                        },
                        shadowAlpha = if (scrollState.value > 0) 1f else 0f,
                    )

                    // weight(1f) gives this column all the height left after the app bar and the
                    // footer, so the footer stays pinned at the bottom. imePadding lifts the
                    // scrollable content above the keyboard.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .imePadding()
                            .verticalScroll(scrollState)
                    ) {
                        // The header shows the selected image's source, or null before any pick.
                        // When the picker returns null the previous image and the formChanged
                        // value are kept.
                        ProfilePictureHeader(
                            data = selectedImage?.source,
                            onChangeImageClicked = {
                                formHandler.choosePhoto { file ->
                                    if (file != null) {
                                        selectedImage = LocalImagePickerImage(file)
                                        formChanged = true
                                    }
                                }
                            },
                        )

                        Form()
                    }

                    Footer()
                }

                // The overlay, alert, sheets and dialogs are composed after the Column inside
                // provideTheme, so they are drawn on top of the form and the footer.
                LoaderOverlay(loadingInOverlay)

                if (alertHandler?.isShowing == true) {
                    // The !! relies on the isShowing check just above, made in the same
                    // composition pass.
                    ZMAlert(alertHandler!!)
                }

                // These composables take formHandler, the same object that choosePhoto and
                // showDatePicker are called on below.
                FormViewModelSheets(formHandler)
                FormViewModelDialogs(formHandler)
            }
        }
    }

    @Composable
    private fun Form(modifier: Modifier = Modifier) {
        // The fields are stacked with a fixed 24dp gap, and the screen-wide padding from AppDimens
        // is applied around them.
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            LabeledFormField(
                label = stringResource(R.string.first_name),
                required = true
            ) {
                // Sentence capitalization starts names with a capital letter. Autocorrect is off
                // so names are not altered, and ImeAction.Next moves the focus to the next field.
                formTextField(
                    textFieldValue = firstName,
                    onValueChange = {
                        firstName = it
                        formChanged = true
                    },
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                    autoCorrect = false,
                )
            }
            LabeledFormField(
                label = stringResource(R.string.infix),
                required = false
            ) {
                // The infix has no capitalization and is not required, so leaving it empty never
                // affects formValid.
                formTextField(
                    textFieldValue = infix,
                    onValueChange = {
                        infix = it
                        formChanged = true
                    },
                    capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Next,
                    autoCorrect = false,
                )
            }
            LabeledFormField(
                label = stringResource(R.string.last_name),
                required = true
            ) {
                formTextField(
                    textFieldValue = lastName,
                    onValueChange = {
                        lastName = it
                        formChanged = true
                    },
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                    autoCorrect = false,
                )
            }
            LabeledFormField(
                label = stringResource(R.string.email_address),
                required = true
            ) {
                // In Edit mode the email field is disabled, so it keeps the value the owner
                // assigned to emailAddress. It still counts toward formValid, so that value must
                // be non-empty for submit to be enabled.
                formTextField(
                    textFieldValue = emailAddress,
                    onValueChange = {
                        emailAddress = it
                        formChanged = true
                    },
                    capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                    autoCorrect = false,
                    enabled = mode == ProfileMode.Create,
                )
            }
            // No required argument is passed here, so the label relies on the default in
            // LabeledFormField. The field is also absent from formValid.
            LabeledFormField(
                label = stringResource(R.string.phone_number),
            ) {
                formTextField(
                    textFieldValue = phoneNumber,
                    onValueChange = {
                        phoneNumber = it
                        formChanged = true
                    },
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next,
                    autoCorrect = false,
                )
            }
            LabeledFormField(
                label = stringResource(R.string.birth_date),
                required = true
            ) {
                // The picker opens at the current birth date, or at now if none has been chosen.
                // The chosen value is stored only through the callback.
                datePickerButton(
                    time = birthDate,
                    onClick = {
                        formHandler.showDatePicker(birthDate ?: OffsetDateTime.now()) {
                            birthDate = it
                            formChanged = true
                        }
                    },
                )
            }
            LabeledFormField(
                label = stringResource(R.string.introduction),
                required = true
            ) {
                // This is the only multi-line field. A minimum height of 130dp keeps it visibly
                // larger than the single-line fields even when it is empty.
                formTextField(
                    modifier = Modifier.heightIn(min = 130.dp),
                    textFieldValue = introduction,
                    onValueChange = {
                        introduction = it
                        formChanged = true
                    },
                    imeAction = ImeAction.Default,
                    singleLine = false,
                )
            }
            // Create mode shows the privacy checkbox that gates submitting. Edit mode replaces it
            // with the logout and delete-account actions.
            when (mode) {
                ProfileMode.Create -> LabeledCheckBox(
                    checked = privacyStatementAccepted,
                    onCheckedChange = {
                        privacyStatementAccepted = it
                        formChanged = true
                    },
                    modifier = Modifier.align(Alignment.Start),
                ) {
                    // The same resolved string is inserted into the acceptance sentence and also
                    // passed as matchingText. That way the clickable part matches the inserted
                    // text in any locale.
                    val privacyStatement = stringResource(R.string.privacy_statement)
                    SingleLinkText(
                        text = stringResource(R.string.privacy_statement_accept, privacyStatement),
                        matchingText = privacyStatement,
                        onClick = { onPrivacyStatementClicked() },
                    )
                }
                ProfileMode.Edit -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(AppDimens.verticalPadding / 2),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Logout uses the primary text color and delete-account uses the error color.
                    // Both route to owner callbacks, with no confirmation step in this class.
                    IconTextButton(
                        icon = R.drawable.ic_logout,
                        text = stringResource(R.string.logout),
                        color = AppTheme.colors.textPrimary,
                        onClick = { onLogoutButtonClicked() },
                    )
                    Divider()
                    IconTextButton(
                        icon = R.drawable.ic_delete_account,
                        text = stringResource(R.string.delete_account),
                        color = AppTheme.colors.error,
                        onClick = { onDeleteAccountButtonClicked() },
                    )
                }
            }
        }
    }

    @Composable
    private fun Footer() {
        // The wrapper and the button both receive submitEnabled. When it is false, a tap goes to
        // onDisabledSubmitButtonClicked instead of doing nothing, so the owner can explain why
        // submitting is blocked.
        ZMButtonWrapperWithDisabledClickCallback(
            modifier = Modifier.footerButton(),
            enabled = submitEnabled,
            onDisabledClicked = { onDisabledSubmitButtonClicked() },
        ) {
            ZMButton(
                onClick = { onSubmitButtonClicked() },
                modifier = Modifier.fillMaxWidth(),
                enabled = submitEnabled,
            ) {
                Text(
                    stringResource(
                        when (mode) {
                            ProfileMode.Create -> R.string.intro_week_profile_create_submit
                            ProfileMode.Edit -> R.string.intro_week_profile_edit_submit
                        }
                    )
                )
            }
        }
    }

    /**
     * A tappable row with a tinted icon and text, used for the Edit-mode actions.
     */
    @Composable
    private fun IconTextButton(
        modifier: Modifier = Modifier,
        @DrawableRes icon: Int,
        text: String,
        color: Color,
        onClick: () -> Unit
    ) {
        // Modifier order matters here. The clip comes before clickable, so the touch feedback
        // stays within the button shape. The padding comes after clickable, so the 10dp margin is
        // part of the touch area. The Button role lets accessibility services announce the row as
        // a button.
        Row(
            modifier = modifier
                .semantics { role = Role.Button }
                .clip(AppTheme.shapes.button)
                .clickable { onClick() }
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the Text next to it names the action.
            // The icon is tinted with the same color as the text so both match.
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(color),
            )

            Text(
                text = text,
                color = color,
                style = AppTheme.typography.body.copy(fontWeight = FontWeight.Light),
            )
        }
    }
}
