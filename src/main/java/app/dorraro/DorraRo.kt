/*
 * Renders a chat-style composer footer: a text field that grows with its content, an optional
 * add-photo icon inside it, and a send button that becomes a spinner while a send is running.
 * State is hoisted, so the caller owns the TextFieldValue and the isSending, canSend and
 * showAddPhoto flags, and these composables only report edits and clicks back through callbacks.
 * DorraRo lays out the row and hands the input area to FooterTextField, passing the same isSending
 * flag so the field and the add-photo icon are disabled together during a send.
 */
package app.dorraro

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.compose.extensions.bringIntoViewAfterImeAnimation
import app.compose.extensions.clickableRipple
import app.compose.extensions.drawColoredShadow
import app.ui.compose.inputBackground
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.horizontalSpacer
import androidx.compose.foundation.text.BasicTextField
import ui.theme.AppTheme
import app.main.Icons
import app.main.StringIds

@Composable
fun DorraRo(
    modifier: Modifier = Modifier,
    message: TextFieldValue,
    onMessageChange: (TextFieldValue) -> Unit,
    isSending: Boolean,
    canSend: Boolean,
    sendMessage: () -> Unit,
    showAddPhoto: Boolean,
    onAddPhotoClicked: () -> Unit,
) {
    // Shadow and background come before navigationBarsPadding and imePadding, so the surface
    // colour extends under the navigation bar and keyboard insets while the content is pushed
    // above them; the fixed padding is applied last, inside those insets.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawColoredShadow(
                alpha = 0.1f,
                borderRadius = 12.dp,
                offsetY = -2.dp
            )
            .background(AppTheme.colors.surface)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 25.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The weight gives the field all the width left after the 15dp spacer and the send slot,
        // so long text wraps instead of pushing the button off screen.
        Box(modifier = Modifier.weight(1f)) {
            FooterTextField(
                message = message,
                onMessageChange = onMessageChange,
                isSending = isSending,
                showAddPhoto = showAddPhoto,
                onAddPhotoClicked = onAddPhotoClicked
            )
        }
        Spacer(modifier = Modifier.width(15.dp))
        // The slot is at least 52dp tall and centres its 32dp content; with the row's bottom
        // alignment it stays level with the bottom of the field as the field grows.
        Box(
            modifier = Modifier.heightIn(min = 52.dp),
            contentAlignment = Alignment.Center
        ) {
            if (isSending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                )
            } else {
                // When canSend is false the icon is drawn at half opacity and the click handler
                // receives enabled = false; sendMessage itself is never checked against canSend,
                // so this flag is what gates sending from the button.
                Image(
                    painterResource(Icons.Send),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).alpha(if (canSend) 1f else 0.5f).clickableRipple(
                        bounded = false,
                        enabled = canSend,
                        radius = 32.dp,
                    ) {
                        sendMessage()
                    },
                    colorFilter = ColorFilter.tint(AppTheme.colors.primary)

                )
            }
        }
    }
}

@Composable
private fun FooterTextField(
    modifier: Modifier = Modifier,
    message: TextFieldValue,
    onMessageChange: (TextFieldValue) -> Unit,
    isSending: Boolean,
    showAddPhoto: Boolean,
    onAddPhotoClicked: () -> Unit,
) {
    clearFocusIfKeyboardCloses()

    // Height is clamped to 44–120dp, so the field grows with wrapped lines and then stops at
    // 120dp; inputBackground gets the same enabled flag as the field so both change together when
    // isSending flips.
    val textFieldModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp, max = 120.dp)
        .inputBackground(
            enabled = !isSending,
        )
        .bringIntoViewAfterImeAnimation()

    BasicTextField(
        value = message,
        onValueChange = onMessageChange,
        modifier = textFieldModifier,
        enabled = !isSending,
        readOnly = false,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences
        ),
        decorationBox = { innerTextField ->
            Row(verticalAlignment = Alignment.Bottom) {
                // The placeholder and the inner text field are stacked in this Box at CenterStart,
                // and the weight keeps the add-photo icon at its own width beside them.
                Box(
                    modifier = Modifier.weight(1f).heightIn(min = 24.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder stays laid out and is only hidden once text is entered
                    Text(
                        stringResource(StringIds.MessagePlaceholder),
                        modifier = Modifier.alpha(if (message.text.isEmpty()) 1f else 0f),
                        color = AppTheme.colors.onSurface
                    )
                    innerTextField()
                }
                // The 10dp spacer sits inside the animated block so the gap appears and disappears
                // with the icon, letting the text area reclaim the full width when it is hidden.
                AnimatedVisibility(showAddPhoto) {
                    Row {
                        horizontalSpacer(10.dp)
                        // The add-photo click is disabled while sending, matching the field, but
                        // unlike the send icon it has no dimmed state.
                        Image(
                            painterResource(Icons.AddPhoto),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp).clickableRipple(
                                bounded = false,
                                enabled = !isSending,
                                radius = 24.dp,
                            ) {
                                onAddPhotoClicked()
                            },
                            colorFilter = ColorFilter.tint(AppTheme.colors.secondary)
                        )
                    }

                }
            }
        },
    )
}
