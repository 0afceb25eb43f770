/*
 * Composable for placeholder text: centred, in the theme's secondary body style and onSurface
 * color, with a default string taken from resources, and every default can be overridden.
 */
package app.ui.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import ui.theme.AppTheme
import app.main.StringIds

@Composable
fun EmptyText(
    modifier: Modifier,
    text: String = stringResource(StringIds.emptyText),
    style: TextStyle = AppTheme.typography.bodySecondary,
    color: Color = AppTheme.colors.onSurface,
    textAlign: TextAlign = TextAlign.Center,
) {
    // Passes each parameter straight to Material Text; the modifier has no default, so every
    // caller must supply one.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        style = style,
    )
}
