/*
 * Builds the login screen in Jetpack Compose inside a ComposeHostScreen. The form's text,
 * checkbox, loading and alert values are held in Compose state, so setting them from outside
 * redraws the screen. User actions are reported through replaceable lambda callbacks that do
 * nothing by default. The owner assigns the callbacks and formValid, reads usernameTextValue and
 * passwordTextValue, and toggles isLoading or alertHandler around a login attempt. The init block
 * sets the content once: a top bar, a scrolling form, a loader overlay, and an alert drawn on top
 * while its handler is visible.
 */
package nl.fentevex.base.screens.login

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import core.AppConfig
import app.core.AppDimens
import app.compose.extensions.autofill
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.R
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.AppBarLogo
import app.ui.compose.NavigationBackButton
import app.ui.compose.ClearFocusIfKeyboardCloses
import app.ui.compose.LabeledCheckBox
import app.ui.compose.LoaderOverlay
import app.ui.compose.SingleLinkText
import androidx.compose.material.Divider
import app.ui.compose.ZMAlert
import app.ui.compose.ZMButton
import androidx.compose.foundation.text.BasicTextField
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.ui.compose.inputBackground
import app.util.getStringResource
import app.ui.compose.AnimatedLoaderOverlay
import app.core.AlertHandler
import app.ui.compose.BackButton

/**
 * Open so that variants can override the three flag and text properties and the two composable
 * hooks, PrivacyCheckbox and BelowLoginContent.
 */
open class LoginScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {

    protected open val showHelpButton: Boolean = true
    /**
     * In this class the value is read once, at construction, so a later change to the user setting
     * does not show or hide the activation link on an existing screen.
     */
    protected open val showActivationButton: Boolean = AppConfig.currentUserSettings.activationEnabled
    /**
     * Resolved once from the context when the screen is built and then shown as plain text.
     */
    protected open val activationButtonText: String = context.getStringResource(StringIds.activateAccount)

    /**
     * The public property reads and writes through this MutableState, so assigning showBackButton
     * from outside recomposes the top bar. The loading, privacy and alert properties below follow
     * the same pattern.
     */
    private val showBackButtonState = mutableStateOf(true)
    var showBackButton: Boolean
        get() = showBackButtonState.value
        set(value) { showBackButtonState.value = value }

    /**
     * Exposed as MutableState<TextFieldValue> rather than String, so the cursor and selection
     * survive recomposition. The owner reads .value.text for the entered values and can also write
     * them.
     */
    val usernameTextValue: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
    val passwordTextValue: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))

    /**
     * Called while composing to enable the login button and to pick the password key's IME action.
     * With this default returning false, the button stays disabled and the keyboard shows Done
     * until the owner assigns a real check.
     */
    var formValid: () -> Boolean = { false }

    /**
     * All callbacks default to no-ops, so a tap before the owner assigns them does nothing.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onNeedHelpActionClicked: () -> Unit = {}
    var onForgotPasswordClicked: () -> Unit = {}
    var onLoginButtonClicked: () -> Unit = {}
    var onPrivacyStatementClicked: () -> Unit = {}
    var onActivateAccountClicked: () -> Unit = {}

    /**
     * While true, the AnimatedLoaderOverlay in the content receives isLoading = true.
     */
    private val loadingState = mutableStateOf(false)
    var isLoading: Boolean
        get() = loadingState.value
        set(value) { loadingState.value = value }

    /**
     * Written by the checkbox itself and settable from outside. It is one of the three keys that
     * make the login button run formValid again.
     */
    private val agreedToPrivacyStatementState = mutableStateOf(false)
    var agreedToPrivacyStatement: Boolean
        get() = agreedToPrivacyStatementState.value
        set(value) { agreedToPrivacyStatementState.value = value }

    /**
     * When non-null and isVisible, ZMAlert is drawn after the screen content. Setting it to null
     * or hiding it removes the alert on the next recomposition.
     */
    private val alertHandlerState = mutableStateOf<AlertHandler?>(null)
    var alertHandler: AlertHandler?
        get() = alertHandlerState.value
        set(value) { alertHandlerState.value = value }

    init {
        // MATCH_PARENT in both directions makes the Compose content fill the host view.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)
        composeView.setContent {
            provideTheme {
                // Remembered so the scroll position survives recomposition.
                val scrollState = rememberScrollState()
                ClearFocusIfKeyboardCloses()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.background)
                ) {
                    // The insets paddings come after verticalScroll, so they are added inside the
                    // scrolled content. The last items can then be scrolled above the navigation
                    // bar and the keyboard.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .navigationBarsPadding()
                            .imePadding()
                    ) {
                        TopBar()
                        ContentView()
                    }
                    // Placed after the Column in the same Box, so it stacks on top of the form.
                    AnimatedLoaderOverlay(isLoading = isLoading)
                }

                // The `!!` on the next line follows a check on the same state within the same
                // composition.
                if (alertHandler?.isVisible == true) {
                    ZMAlert(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun TopBar() {
        // The Column carries the top bar colour, and the app bar itself is transparent. With
        // shadowAlpha 0, the Divider is the only separation from the form.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.topBar)
        ) {
            topAppBarAndStatusBarWithPartShadow(
                title = { AppBarLogo() },
                backgroundColor = Color.Transparent,
                contentColor = AppTheme.colors.topBarContent,
                navigationIcon = if (showBackButton) {
                    { BackButton(onClick = { onBackButtonClicked() }) }
                } else {
                    // A null navigationIcon leaves no navigation slot when the back button is
                    // hidden.
                    null
                },
                statusBarIcons = AppTheme.colors.statusBarIconsDark,
                actions = {
                    if (showHelpButton) {
                        IconButton(onClick = { onNeedHelpActionClicked() }) {
                            Icon(painter = painterResource(R.drawable.help), contentDescription = null)
                        }
                    }
                },
                shadowAlpha = 0f
            )
            Divider(color = AppTheme.colors.divider)
        }
    }

    @Composable
    private fun ContentView() {
        // Used to move from the username field to the password field on Next, and to clear focus
        // before a login callback.
        val focusManager = LocalFocusManager.current

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(40.dp)
        ) {
            // Leading icon in front of the text field's own input area
            fun textFieldDecoration(icon: Int): @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is drawn at 60% alpha. innerTextField must be called exactly once
                    // in a decoration box; here it follows a 10dp spacer, so both fields share one
                    // layout and differ only by drawable.
                    Image(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.alpha(0.6f)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    innerTextField()
                }
            }

            val labelStyle = AppTheme.typography.body.copy(color = AppTheme.colors.text)
            Text(text = stringResource(StringIds.usernameLabel), style = labelStyle)
            // A plain Int turned into dp at each use: the label-to-field gap, the forgot-password
            // padding and the activation link padding.
            val smallSpacing = 5
            Spacer(modifier = Modifier.height(smallSpacing.dp))
            BasicTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .inputBackground(true)
                    .autofill(listOf(androidx.compose.ui.autofill.AutofillType.EmailAddress, androidx.compose.ui.autofill.AutofillType.Username)) {
                        // The autofilled text replaces the whole TextFieldValue, built with its
                        // default selection at the start of the text.
                        usernameTextValue.value = TextFieldValue(it)
                    },
                value = usernameTextValue.value,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Next) }),
                decorationBox = textFieldDecoration(R.drawable.username),
                onValueChange = { usernameTextValue.value = it }
            )

            Spacer(modifier = Modifier.height(25.dp))

            Text(text = stringResource(StringIds.passwordLabel), style = labelStyle)
            Spacer(modifier = Modifier.height(smallSpacing.dp))
            // The IME action is computed from formValid() on each recomposition, not remembered.
            // When the form is valid, Go clears focus and calls onLoginButtonClicked, the same as
            // the button. Otherwise Done only clears focus.
            BasicTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .inputBackground(true)
                    .autofill(listOf(androidx.compose.ui.autofill.AutofillType.Password)) {
                        // As with the username, the autofilled text replaces the whole value.
                        passwordTextValue.value = TextFieldValue(it)
                    },
                value = passwordTextValue.value,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (formValid()) ImeAction.Go else ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() },
                    onGo = {
                        focusManager.clearFocus()
                        onLoginButtonClicked()
                    }
                ),
                decorationBox = textFieldDecoration(R.drawable.password),
                visualTransformation = PasswordVisualTransformation(),
                onValueChange = { passwordTextValue.value = it }
            )

            Spacer(modifier = Modifier.height(smallSpacing.dp))
            // clickable comes before both paddings, so the 5dp vertical and 5dp start padding
            // enlarge the tap area of the link.
            Text(
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable { onForgotPasswordClicked() }
                    .padding(vertical = smallSpacing.dp)
                    .padding(start = smallSpacing.dp),
                text = stringResource(StringIds.forgotPassword),
                color = AppTheme.colors.text,
                style = AppTheme.typography.body,
                textDecoration = TextDecoration.Underline,
                textAlign = TextAlign.End
            )

            Spacer(modifier = Modifier.height(29.dp))

            PrivacyCheckbox()

            // Reading the three values here makes this composable recompose on each keystroke or
            // checkbox change. For example, typing one more character changes the username key and
            // formValid runs again; recomposing with the same three values reuses the last result.
            val username = usernameTextValue.value.text
            val password = passwordTextValue.value.text
            val agreed = agreedToPrivacyStatement
            // Only re-evaluated when one of the inputs changes
            val isFormValid = remember(username, password, agreed) { formValid() }

            Spacer(modifier = Modifier.height(30.dp))

            // Enabled only by the remembered result. onClick clears focus first, so the keyboard
            // closes before the login callback runs.
            ZMButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = isFormValid,
                onClick = {
                    focusManager.clearFocus()
                    onLoginButtonClicked()
                }
            ) {
                Text(text = stringResource(StringIds.login))
            }

            if (showActivationButton) {
                Spacer(modifier = Modifier.height(AppDimens.spaceL))
                // Styled as a link but given Role.Button for accessibility. clip comes before
                // clickable so the ripple follows the small shape, and padding comes after it so
                // the padding is part of the tap area.
                Text(
                    modifier = Modifier
                        .semantics { role = Role.Button }
                        .clip(AppTheme.shapes.small)
                        .align(Alignment.CenterHorizontally)
                        .clickable { onActivateAccountClicked() }
                        .padding(smallSpacing.dp),
                    text = activationButtonText,
                    color = AppTheme.colors.link,
                    style = AppTheme.typography.button.copy(fontWeight = FontWeight.Bold),
                    textDecoration = TextDecoration.Underline,
                    textAlign = TextAlign.Center
                )
            }

            // The last child of the form Column, so subclass content sits under the login button
            // and activation link and scrolls with them.
            BelowLoginContent()
        }
    }

    @Composable
    open fun ColumnScope.PrivacyCheckbox() {
        // checked reads agreedToPrivacyStatement and onCheckedChange writes it back. That change
        // also alters a key of isFormValid in ContentView.
        LabeledCheckBox(
            modifier = Modifier.align(Alignment.Start),
            checked = agreedToPrivacyStatement,
            onCheckedChange = { agreedToPrivacyStatement = it },
            labelContent = {
                val privacyStatement = remember { context.getStringResource(StringIds.privacyStatement) }
                SingleLinkText(
                    text = stringResource(StringIds.privacyAgreement, privacyStatement),
                    matchingText = privacyStatement,
                    onClick = { onPrivacyStatementClicked() }
                )
            }
        )
    }

    /**
     * Empty in this class; ContentView calls it as the last child of the form Column.
     */
    @Composable
    open fun BelowLoginContent() {
        // allow subclasses to add content below the login form
    }

}
