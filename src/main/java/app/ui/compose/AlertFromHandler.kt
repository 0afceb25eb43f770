package app.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import android.net.Uri
import app.compose.extensions.openUrl
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import app.core.AlertDialog as AlertHandler

/**
 * Draws the dialog an AlertDialog handler describes while it is visible; its buttons run the
 * handler's confirm() and cancel(), a tap outside its dismissAction.
 */
@Composable
fun alertFromHandler(dialog: AlertHandler) {
    if (!dialog.isVisible) return
    AlertDialog(
        onDismissRequest = dialog.dismissAction,
        confirmButton = {
            TextButton(onClick = dialog::confirm, colors = dialog.buttonColors()) { Text(dialog.confirmButtonText) }
        },
        dismissButton = dialog.cancelButtonText?.let { cancelText ->
            { TextButton(onClick = dialog::cancel) { Text(cancelText) } }
        },
        title = dialog.title.takeIf { it.isNotEmpty() }?.let { title -> { Text(title) } },
        text = if (dialog.text.isEmpty() && dialog.message == null) null else ({
            Column {
                if (dialog.text.isNotEmpty()) Text(dialog.text)
                dialog.message?.let { AlertMessage(it) }
            }
        }),
        properties = dialog.dialogProperties
    )
}

/**
 * A dialog with a title, free content and a confirm and a cancel button; each button runs its
 * callback (hiding the dialog is up to the caller).
 */
@Composable
fun showAlertDialog(
    content: @Composable () -> Unit,
    title: String,
    positiveButtonClicked: () -> Unit,
    positiveButtonName: String,
    negativeButtonClicked: () -> Unit,
    negativeButtonName: String = stringResource(StringIds.cancel),
) {
    AlertDialog(
        onDismissRequest = negativeButtonClicked,
        confirmButton = { TextButton(onClick = positiveButtonClicked) { Text(positiveButtonName) } },
        dismissButton = { TextButton(onClick = negativeButtonClicked) { Text(negativeButtonName) } },
        title = { Text(title) },
        text = { Column { content() } }
    )
}

/**
 * A plain message dialog: a confirm button, plus a cancel button only when [cancelText] is given.
 * A tap outside cancels; without a cancel button it does nothing.
 */
@Composable
fun showAlert(
    title: String,
    message: String,
    confirmText: String,
    onConfirmed: () -> Unit,
    cancelText: String? = null,
    onCanceled: () -> Unit = {},
) {
    AlertDialog(
        onDismissRequest = { if (cancelText != null) onCanceled() },
        confirmButton = { TextButton(onClick = onConfirmed) { Text(confirmText) } },
        dismissButton = cancelText?.let { text -> { TextButton(onClick = onCanceled) { Text(text) } } },
        title = { Text(title) },
        text = { Text(message) }
    )
}

/** The dialog's linked message; a tap on a "URL" annotation opens its target (a mailto: link). */
@Composable
private fun AlertMessage(message: AnnotatedString) {
    val context = LocalContext.current
    AnnotatedLinkText(
        text = message,
        canOpenLink = { message.getStringAnnotations("URL", it, it).isNotEmpty() },
        openLink = { offset ->
            message.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { context.openUrl(Uri.parse(it.item)) }
        }
    )
}

@Composable
fun ZMAlert(alertHandler: AlertHandler) = alertFromHandler(alertHandler)
