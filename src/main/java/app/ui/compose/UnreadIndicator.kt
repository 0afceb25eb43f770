/*
 * Draws a filled dot in the theme's secondary colour, 14dp across unless another size is given.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme

// Filled circle of the given size
@Composable
fun UnreadIndicator(modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // Clipping comes before the background, so the colour is painted only inside the circle.
    Box(modifier.size(size).clip(CircleShape).background(AppTheme.colors.secondary))
}
