/*
 * Renders theme-styled tags. The text overload puts a single line of onPrimary text into the
 * container overload. The container overload clips, colors and pads any content, and adds a shadow
 * only while enabled is true.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.compose.extensions.conditional
import app.compose.extensions.drawColoredShadow
import ui.theme.AppTheme

@Composable fun ZMTag(text: String, color: Color = AppTheme.colors.primary, enabled: Boolean = true) {
    // The text overload passes no backgroundColor, so the default surface color always sits
    // beneath the tag color.
    ZMTag(color = color, enabled = enabled) {
        Text(text, color = AppTheme.colors.onPrimary, maxLines = 1, style = AppTheme.typography.tag)
    }
}

@Composable fun ZMTag(color: Color = AppTheme.colors.primary, backgroundColor: Color = AppTheme.colors.surface, enabled: Boolean = true,
                      content: @Composable () -> Unit) {
    // The shadow is applied before the clip, so its drawing is not cut to the tag shape.
    // backgroundColor is painted first and color on top of it, so an opaque color hides the first.
    // Both backgrounds precede the padding, so they fill the padded area.
    Box(modifier = Modifier
        .conditional(enabled) {
            applyTagModifier(this)
        }
        .clip(AppTheme.shapes.tag)
        .wrapContentSize()
        .background(backgroundColor)
        .background(color)
        .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart) {
            content()
    }
}

// Soft shadow drawn under enabled tags.
private fun applyTagModifier(modifier: Modifier): Modifier {
    return modifier.drawColoredShadow(Color.Black, 0.1f, 0.dp, 0.dp, (-2).dp, 12.dp)
}
