/*
 * Draws an overlay showing that an item has several images. It is a 100 by 100 dp dark gradient
 * square with a white multiple-images icon, both centred in an outer Box whose layout comes from
 * the caller's modifier.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.R

@Composable
fun MultiImagesIndicator(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The end point is Offset.Infinite, so the gradient runs to this square's bottom-right
        // corner. The top-left starts at 70% black and fades to fully transparent at the middle of
        // the diagonal, then stays transparent past the 0.5 stop.
        Box(
            modifier = Modifier
                .width(100.dp)
                .height(100.dp)
                .background(
                    brush = Brush.linearGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Black.copy(alpha = 0.7f),
                            0.5f to Color.Black.copy(alpha = 0.0f)
                        ),
                        start = Offset.Zero,
                        end = Offset.Infinite
                    )
                )
        )

        // The icon is tinted white whatever its own colours and sits 14 dp in from its bounds. Its
        // null contentDescription means accessibility services skip it.
        Image(
            painter = painterResource(R.drawable.ic_multiple_images),
            contentDescription = null,
            modifier = Modifier.padding(14.dp),
            colorFilter = ColorFilter.tint(Color.White)
        )
    }
}
