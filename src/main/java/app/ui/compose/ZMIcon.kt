/*
 * Draws a drawable resource as a decorative image with no content description, tinted by default
 * with the surrounding content colour.
 */
package app.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource

/**
 * Passing null for tintColor leaves the drawable's own colours untouched.
 */
@Composable
fun ZMIcon(
    modifier: Modifier = Modifier,
    @DrawableRes drawableResId: Int,
    tintColor: Color? = LocalContentColor.current
) {
    // Tint only when a colour is available
    Image(
        painter = painterResource(drawableResId),
        contentDescription = null,
        modifier = modifier,
        colorFilter = tintColor?.let { ColorFilter.tint(it) }
    )
}
