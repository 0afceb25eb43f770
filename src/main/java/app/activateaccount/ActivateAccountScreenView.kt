/*
 * Builds a Compose account-activation screen in which the user enters an email address and, for
 * the Alumnus role, agrees to let user data be loaded. The hosting code assigns the callback
 * properties and drives the Compose-backed state fields. Writing loading, alertHandler or
 * showBackButton from outside recomposes the screen. Typed email and checkbox state feed the
 * derived isActivateEnabled, which gates the activate button. Taps are only forwarded through the
 * callback lambdas, and the content tree is built once, in init, at construction.
 */
package app.activateaccount

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.Text
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.autofill
import app.core.AlertDialog
import app.core.UserRole
import app.main.Icons
import app.main.StringIds
import app.ui.compose.AnnotatedLinkText
import app.ui.compose.AppBarLogo
import app.ui.compose.LabeledCheckBox
import app.ui.compose.statusBarColor
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.topAppBarAndStatusBar
import androidx.compose.foundation.text.BasicTextField
import app.ui.compose.topAppBar
import app.ui.compose.inputBackground
import ui.theme.AppTheme
import app.util.isValidEmail
import app.util.getStringResource
import nl.fentevex.base.screens.base.ComposeHostScreen

/**
 * The callback lambdas are read when a tap happens, so the owner can assign them after
 * construction and the new values still take effect.
 */
class ActivateAccountScreenView(context: Context, lifecycleOwner : LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner)
{
    /* DATA */

    var showBackButton : Boolean by mutableStateOf(false)
    /**
     * Kept as a plain MutableState rather than a delegate so the text field and the autofill
     * callback both write through `.value`. Holding a TextFieldValue keeps the cursor and
     * selection along with the text.
     */
    val emailTextValue = mutableStateOf(TextFieldValue(""))
    /**
     * Starts false. The UI only lets the user change it for the Alumnus role, though any caller
     * may set it.
     */
    var permissionToLoadUserData by mutableStateOf(false)
    /**
     * Recomputed when the snapshot states read inside canActivate change, such as the email text
     * or the permission flag, so the button's enabled state follows typing and ticking.
     */
    val isActivateEnabled : Boolean by derivedStateOf {canActivate(this) }

    /* EVENTS  */

    var loading : Boolean by mutableStateOf(false)

    private fun canActivate(v : ActivateAccountScreenView):Boolean
    {
        return v.emailTextValue.value.text.isNotEmpty() &&
                v.emailTextValue.value.text.isValidEmail() &&
                (v.permissionToLoadUserData || UserRole.getCurrentRole() == UserRole.Member)
    }

    /**
     * Each callback defaults to a no-op, so a tap before the owner assigns one does nothing.
     */
    var onBackButtonClicked : () -> Unit = { }

    var onActivateButtonClicked : () -> Unit = { }

    var onToLoginClicked : () -> Unit = { }

    var onMoreInfoClicked : () -> Unit = { }

    /* ALERTS */

    var alertHandler: AlertDialog? by mutableStateOf(null)


    /* INIT */

    init
    {
        // Match-parent layout params make the compose view fill whatever container the host puts
        // it in.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                val scrollState = rememberScrollState()
                statusBarColor(AppTheme.colors.statusBarIconsDark)
                Box(modifier = Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    // Vertical scrolling, combined with navigation-bar and keyboard insets, keeps
                    // the fields and button reachable when the soft keyboard is open.
                    Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).navigationBarsPadding().imePadding()) {
                        TopBar()
                        ContentView()
                    }
                    // Placed after the column inside the Box, so the loader draws on top of the
                    // form while loading is true.
                    animatedLoaderOverlay(loading)
                }
                // alertHandler is a delegated property, so the null check cannot smart-cast it,
                // hence the `!!` after the check.
                if (alertHandler?.isVisible() == true)
                    alertFromHandler(alertHandler!!)
            }
        }
    }

    /* COMPOSE UI */

    @Composable
    private fun ContentView()
    {
        val focusManager = LocalFocusManager.current
        Column(
            modifier = Modifier.fillMaxWidth().padding(40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            Text(stringResource(StringIds.ACTIVATE_ACCOUNT_TITLE), style = AppTheme.typography.body.copy(color = AppTheme.colors.textPrimary))

            Spacer(modifier = Modifier.height(5.dp))

            // Puts a faded icon in front of the text field's input
            fun textFieldDecoration(icon: Int): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(icon), null, modifier = Modifier.alpha(0.6f))
                    Spacer(modifier = Modifier.width(10.dp))
                    innerTextField()
                }
            }

            // The autofill callback replaces the whole value with a fresh TextFieldValue, whose
            // selection defaults to the start of the text. The Next IME action moves focus
            // downward.
            BasicTextField(
                value = emailTextValue.value,
                onValueChange = { emailTextValue.value = it },
                modifier = Modifier.fillMaxWidth().inputBackground(true).autofill(autofillTypes = listOf(androidx.compose.ui.autofill.AutofillType.EmailAddress, androidx.compose.ui.autofill.AutofillType.Username)) { emailTextValue.value = TextFieldValue(it) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Down) }),
                decorationBox = textFieldDecoration(Icons.email)
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                stringResource(StringIds.EMAIL_HINT),
                modifier = Modifier.fillMaxWidth(),
                fontStyle = FontStyle.Italic,
                style = AppTheme.typography.body.copy(color = AppTheme.colors.textSecondary)
            )

            // Only Alumnus users see the permission checkbox; Member users skip it because
            // canActivate accepts them without permission.
            if (UserRole.getCurrentRole() == UserRole.Alumnus) {
                Spacer(modifier = Modifier.height(30.dp))

                LabeledCheckBox(
                    checked = permissionToLoadUserData, onCheckedChange = {permissionToLoadUserData = it},
                    modifier = Modifier.align(Alignment.Start)
                )
                {
                    val linkFontFamily = AppTheme.typography.body.fontFamily
                    val linkColor = AppTheme.colors.link
                    // The "more info" part is styled as a link and tagged so taps on it can be recognised
                    val clickedLink = remember(linkColor) {
                        val builder = AnnotatedString.Builder()
                        val linkText = getStringResource(context, StringIds.MORE_INFO_LINK)
                        val fullText = context.getString(StringIds.PERMISSION_TEXT, linkText)
                        val linkStart = fullText.indexOf(linkText)
                        val linkEnd = linkText.length + linkStart
                        builder.append(fullText)
                        builder.addStyle(
                            SpanStyle(
                                color = linkColor,
                                fontWeight = FontWeight.Bold,
                                fontFamily = linkFontFamily,
                                textDecoration = TextDecoration.Underline
                            ),
                            linkStart,
                            linkEnd
                        )
                        // The tag "clickedLink" with item "true" covers the same range as the
                        // style, so the tap handlers below can recognise a tap that lands on the
                        // styled text.
                        builder.addStringAnnotation("clickedLink", "true", linkStart, linkEnd)
                        mutableStateOf(builder.toAnnotatedString())
                    }
                    // Both lambdas query annotations at a zero-width range at the tap offset, so
                    // onMoreInfoClicked fires only for taps inside the link range; the rest of the
                    // label falls through.
                    AnnotatedLinkText(
                        text = clickedLink.value,
                        canOpenLink = { offset ->
                            clickedLink.value.getStringAnnotations("clickedLink", offset, offset).firstOrNull()?.item == "true"
                        },
                        openLink = { offset ->
                            if (clickedLink.value.getStringAnnotations("clickedLink", offset, offset).firstOrNull()?.item == "true")
                                onMoreInfoClicked()
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Focus is cleared before the callback runs, so the email field is no longer focused
            // by the time activation starts.
            ZMButton(
                onClick = {
                    focusManager.clearFocus()
                    onActivateButtonClicked()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isActivateEnabled,
                content = { Text(stringResource(StringIds.ACTIVATE_BUTTON)) }
            )

            Spacer(modifier = Modifier.height(10.dp))

            // clickable comes before padding, so the 5dp padding is part of the tappable area.
            Text(
                stringResource(StringIds.RETURN_TO_LOGIN),
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { onToLoginClicked() }.padding(5.dp),
                color = AppTheme.colors.link,
                textDecoration = TextDecoration.Underline,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body.copy(fontWeight = FontWeight.Bold)
            )
        }

    }

    @Composable
    private fun TopBar()
    {
        Column(modifier = Modifier.fillMaxWidth().background(AppTheme.colors.topBar))
        {
            // Reading showBackButton here makes toggling it recompose the bar. Null leaves
            // topAppBar without a navigation icon, and a tap on the icon forwards to
            // onBackButtonClicked.
            val buttonTapAction: (@Composable () -> Unit)? = if(showBackButton)
            { { backButton { onBackButtonClicked() } } }
            else
            {
                null
            }

            topAppBar(
                title = { },
                navigationIcon = buttonTapAction,
                backgroundColor = Color.Transparent,
                contentColor = AppTheme.colors.topBarContent
            )

            // The logo sits below the app bar inside the same topBar-coloured column.
            AppBarLogo()
        }
    }
}
