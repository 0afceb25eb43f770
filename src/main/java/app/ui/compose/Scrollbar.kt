/*
 * Adds a vertical scrollbar drawn over a scrollable element. The handle's size and position come
 * from a ScrollState. It fades in while scrolling and fades out afterwards.
 */
package app.ui.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

private val scrollbarColor = Color(0xFFBDBDBD).copy(alpha = 0.7f)

@Composable
fun Modifier.verticalScrollbar(
    state: ScrollState,
    width: Dp = 6.dp,
    color: Color = scrollbarColor
): Modifier {
    // Fade in quickly (150 ms) when a scroll starts and fade out slowly (1000 ms) once it stops;
    // target and duration are both picked on each recomposition.
    val targetAlpha = if (state.isScrollInProgress) 1f else 0f
    val duration = if (state.isScrollInProgress) 150 else 1000

    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(durationMillis = duration)
    )

    return drawWithContent {
        drawContent()

        // Keeps drawing during the fade-out, until alpha reaches zero.
        if (state.isScrollInProgress || alpha > 0f) {
            val scrollAreaSize = size.height
            val viewportSize = scrollAreaSize.coerceAtLeast(size.height + state.maxValue)

            // The handle height is the visible share of the total content: with height 400 and
            // maxValue 400, the viewport is 800 and the handle is 200.
            val handleHeight = scrollAreaSize / viewportSize * scrollAreaSize
            // The offset maps the scroll fraction onto the free track: scrolled to 200 of 400, the
            // handle sits at 100 of the remaining 200.
            val handleOffset = state.value.toFloat() / state.maxValue * max(0f, scrollAreaSize - handleHeight)

            drawRoundRect(
                color = color,
                topLeft = Offset(size.width - width.toPx(), handleOffset),
                size = Size(width.toPx(), handleHeight),
                alpha = alpha,
                cornerRadius = CornerRadius(x = width.toPx() / 2, y = width.toPx() / 2)
            )
        }
    }
}
