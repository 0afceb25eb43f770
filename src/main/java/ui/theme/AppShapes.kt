/*
 * Holds the theme's corner radii and the shapes built from them. Defaults may read earlier
 * parameters, so passing only defaultCornerRadius = 12.dp gives input, alert, button, tag and card
 * 12.dp corners and bottomSheet square bottom corners, while rounded keeps 50 percent corners, a
 * pill shape.
 */
package ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 组件形状与圆角
 */
data class AppShapes(
    val smallCornerRadius: Dp = 4.dp,

    val defaultCornerRadius: Dp = 8.dp,
    val inputCornerRadius: Dp = defaultCornerRadius,

    val small: CornerBasedShape = RoundedCornerShape(smallCornerRadius),
    val default: CornerBasedShape = RoundedCornerShape(defaultCornerRadius),

    val alert: CornerBasedShape = default,
    val button: CornerBasedShape = default,
    val bottomSheet: CornerBasedShape = default.copy(bottomStart = CornerSize(0.dp), bottomEnd = CornerSize(0.dp)),
    val tag: CornerBasedShape = default,
    val input: CornerBasedShape = RoundedCornerShape(inputCornerRadius),
    val card: CornerBasedShape = default,
    val rounded: CornerBasedShape = RoundedCornerShape(50)
) {
    /**
     * Alias of default rather than a constructor property, so equals and copy ignore it.
     */
    val medium: CornerBasedShape get() = default
}
