/*
 * Draws a full-width tappable upload row with a dashed rounded border, an add-photo icon and a
 * label. When enabled, a tap clears focus and then calls onAddClicked; when disabled, taps are
 * ignored and the icon and label take the disabled button color.
 */
package app.imagepicker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.dashedBorder
import app.main.R
import ui.theme.AppTheme

@Composable
fun ImagePickerUploadField(
    modifier: Modifier = Modifier,
    onAddClicked: () -> Unit,
    enabled: Boolean
) {
    // Read during composition, since composition locals can't be read inside the click lambda.
    val focusManager = LocalFocusManager.current

    // Order matters: clip bounds the background and click ripple to the medium shape, and padding
    // comes last so the 30 dp vertical space stays tappable.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(2.dp, Color.Black.copy(alpha = 0.07f), AppTheme.shapes.medium, 4.dp, 4.dp)
            .clip(AppTheme.shapes.medium)
            .background(AppTheme.colors.getInputBackgroundColor(enabled))
            .clickable(enabled = enabled) {
                // Drop focus from any text field before opening the picker
                focusManager.clearFocus()
                onAddClicked()
            }
            .padding(vertical = 30.dp)
    ) {
        // One color for both icon and text keeps them in the same state.
        val color = if (enabled) {
            AppTheme.colors.primary
        } else {
            AppTheme.colors.buttonDisabled
        }

        // The label beside it carries the meaning, so the icon has no content description.
        Icon(
            painter = painterResource(R.drawable.add_photograph),
            contentDescription = null,
            tint = color
        )

        Spacer(modifier = Modifier.width(10.dp))

        Text(
            text = stringResource(R.string.image_picker_upload),
            style = AppTheme.typography.body,
            color = color
        )
    }
}
