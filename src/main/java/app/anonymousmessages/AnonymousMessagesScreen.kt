/*
 * Sends the typed text as an anonymous message and reports the outcome in an alert.
 * AnonymousMessagesScreen owns the request and connects the view's callbacks. AnonymousMessageView
 * holds the Compose state: the screen writes message, loading and alertHandler, and the UI redraws
 * from them. A tap on send calls send(), which posts the text while the overlay shows, then either
 * clears the field and confirms or keeps the text and shows the error. Until installInsetsListener
 * runs, both callbacks are empty lambdas, so taps before then do nothing.
 */
package app.anonymousmessages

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
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppDimens
import app.main.R
import app.main.StringIds
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.formTextField
import app.ui.compose.topAppBarAndStatusBar
import app.util.getStringResource
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest3
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/** Sends a message to the association without the sender's name: `POST anonymousMessages {message}`. */
class AnonymousMessagesScreen : DeferredActionScreen() {
    /**
     * Built once on first access; createView and the callback wiring use this same instance.
     */
    private val messageView by lazy { AnonymousMessageView(context, this) }
    /**
     * The request in flight, if any, kept so that a new send or destroy can cancel it.
     */
    private var request: JsonRequest3? = null

    override fun createView(): AnonymousMessageView = messageView

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Pops this screen off its parent stack; when there is no parent, the tap does nothing.
        messageView.onBackButtonClicked = { parentContainer?.pop() }
        messageView.onSendClicked = ::send
    }

    private fun send() {
        // Any earlier request is cancelled before the new one replaces it in request.
        request?.cancel()
        // Shows the overlay; the success and failure callbacks both clear it.
        messageView.loading = true
        // The body holds the field's text at the time of the tap, e.g. "hi" becomes {"message":
        // "hi"}. Clearing the field on success also disables the button again, because it needs
        // non-blank text. Failure keeps the text and shows the given error, or the generic message
        // when the error is null.
        request = JsonRequest3(
            path = "anonymousMessages",
            method = { post(it) },
            body = jsonObjectOf("message" to messageView.message.text),
            onSuccess = {
                messageView.loading = false
                messageView.message = TextFieldValue("")
                messageView.alertHandler = AlertDialog.okDialog(getStringResource(context, R.string.anonymous_messages_title), getStringResource(context, R.string.anonymous_message_sent))
            },
            failure = { error, _ ->
                messageView.loading = false
                messageView.alertHandler = AlertDialog.okDialog(getStringResource(context, StringIds.errorTitle), error ?: getStringResource(context, StringIds.errorMessage))
            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a request that is still running when the screen goes away.
        request?.cancel()
    }
}

class AnonymousMessageView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Each of these is Compose state, so a write from the screen redraws the content.
     */
    var message by mutableStateOf(TextFieldValue(""))
    var loading by mutableStateOf(false)
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    var onBackButtonClicked: () -> Unit = {}
    var onSendClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Box(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    Column(verticalArrangement = Arrangement.spacedBy(AppDimens.verticalPadding)) {
                        topAppBarAndStatusBar(
                            title = { Text(stringResource(R.string.anonymous_messages_title)) },
                            navigationIcon = { NavigationBackButton { onBackButtonClicked() } },
                        )
                        Text(stringResource(R.string.anonymous_message_hint), Modifier.padding(horizontal = AppDimens.horizontalPadding), style = AppTheme.typography.body)
                        formTextField(
                            modifier = Modifier.padding(horizontal = AppDimens.horizontalPadding).heightIn(min = 150.dp),
                            textFieldValue = message,
                            onValueChange = { message = it },
                            singleLine = false,
                            minLines = 6,
                        )
                        // Enabled only for non-blank text: "   " keeps the button disabled, while
                        // " a " enables it.
                        ZMButton(onClick = onSendClicked, modifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalPadding), enabled = message.text.isNotBlank()) {
                            Text(stringResource(R.string.anonymous_message_send))
                        }
                    }
                    // Placed after the Column inside the Box, so it draws on top of the form.
                    AnimatedLoaderOverlay(loading)
                }
                // Composed while a handler is set; the next send's result replaces it.
                alertHandler?.let { alertFromHandler(it) }
            }
        }
    }
}
