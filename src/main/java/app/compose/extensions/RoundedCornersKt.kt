package app.compose.extensions

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import ui.theme.AppTheme

/**
 * Clips the two corners on the given edge with the theme's default radius, so stacked cells read
 * as one rounded group: the first cell rounds its TOP, the last its BOTTOM.
 */
fun Modifier.roundedCorners(edge: VerticalAlignment): Modifier = composed {
    val shape = AppTheme.shapes.default
    val square = CornerSize(0)
    clip(
        if (edge == VerticalAlignment.TOP) shape.copy(bottomStart = square, bottomEnd = square)
        else shape.copy(topStart = square, topEnd = square)
    )
}
