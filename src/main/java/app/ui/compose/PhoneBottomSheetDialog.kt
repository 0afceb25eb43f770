/*
 * Shows a bottom sheet of four actions for one phone number (call, add as a new contact, add to an
 * existing contact, copy) and runs whichever row is tapped. showContactOptionsSheet binds each row
 * to a private helper that calls ContactAndClipboardHelper with the captured Context, name and
 * number, then invokes onDismissRequest so the sheet closes. contactOptionsSheet only lays out the
 * rows and forwards clicks, so it holds no state of its own.
 */
package app.ui.compose

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

@Composable
fun showContactOptionsSheet(
    onDismissRequest: () -> Unit,
    name: String,
    number: String
) {
    // LocalContext can only be read during composition, so it is read here and captured by the
    // click lambdas that run later.
    val context = LocalContext.current
    contactOptionsSheet(
        onDismissRequest = onDismissRequest,
        onCallClicked = { callNumberAndDismiss(context, number, onDismissRequest) },
        onAddNewContactClicked = {
            addNewContactAndDismiss(
                context,
                name,
                number,
                onDismissRequest
            )
        },
        onAddToExistingContactsClicked = {
            addToExistingContactAndDismiss(
                context,
                name,
                number,
                onDismissRequest
            )
        },
        onCopyClicked = { copyAndDismiss(context, number, onDismissRequest) })
}

/**
 * Each helper dismisses only after its action call returns; if that call throws, onDismissRequest
 * is never reached and the sheet stays open.
 */
private fun callNumberAndDismiss(
    context: Context,
    number: String,
    onDismissRequest: () -> Unit
) {
    ContactAndClipboardHelper.dialNumber(context, number)
    onDismissRequest()
}

private fun addNewContactAndDismiss(
    context: Context,
    name: String,
    number: String,
    onDismissRequest: () -> Unit
) {
    ContactAndClipboardHelper.insertContact(context, name, number)
    onDismissRequest()
}

private fun addToExistingContactAndDismiss(
    context: Context,
    name: String,
    number: String,
    onDismissRequest: () -> Unit
) {
    // Unlike dialing and copying, both contact actions pass the name as well as the number.
    ContactAndClipboardHelper.insertOrEditContact(
        context,
        name,
        number
    )
    onDismissRequest()
}

private fun copyAndDismiss(context: Context, number: String, onDismissRequest: () -> Unit) {
    ContactAndClipboardHelper.copyToClipboard(context, number)
    onDismissRequest()
}

@Composable
fun contactOptionsSheet(
    onDismissRequest: () -> Unit,
    onCallClicked: () -> Unit,
    onAddNewContactClicked: () -> Unit,
    onAddToExistingContactsClicked: () -> Unit,
    onCopyClicked: () -> Unit
) {
    // clip comes before background so the white fill follows the sheet's rounded shape;
    // navigationBarsPadding keeps the last row above the system navigation bar.
    showBottomSheetDialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppTheme.shapes.bottomSheet)
                .background(Color.White)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The handle bar is drawn first, and the rows follow top to bottom in the order these
            // calls are made.
            drawHandleBar()
            drawRow(iconId = Icons.call, titleId = StringIds.call, onClick = onCallClicked)
            drawRow(iconId = Icons.addNewContact, titleId = StringIds.addNewContact, onClick = onAddNewContactClicked)
            drawRow(
                iconId = Icons.addToExistingContact,
                titleId = StringIds.addToExistingContact,
                onClick = onAddToExistingContactsClicked
            )
            drawRow(iconId = Icons.copy, titleId = StringIds.copy, onClick = onCopyClicked)
        }
    }
}
