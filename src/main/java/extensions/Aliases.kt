/*
 * Forwarders, so callers can keep importing these helpers from extensions. Each target is imported
 * under another name and called from the body with its arguments unchanged.
 */
package extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.coloredShadow as colorShadow
import app.compose.extensions.conditional as conditionalModifier
import app.compose.extensions.shadowWithGravity as gravityShadow
import app.compose.extensions.withDensity as densityOf

/** Helpers that callers import from `extensions`; each forwards to the one in app.compose.extensions. */
fun Modifier.conditional(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier = conditionalModifier(condition, modifier)

@Composable
fun <T> withDensity(converter: Density.() -> T): T = densityOf(converter)

/**
 * shadowWithGravity forwards only the gravity.
 */
fun Modifier.shadowWithGravity(gravity: VerticalAlignment): Modifier = gravityShadow(gravity)

/**
 * The defaults are restated here and passed on by position, so this parameter order must match the
 * target's. blurRadius follows shadowRadius unless set: shadowRadius = 6.dp gives a 6.dp blur.
 */
fun Modifier.coloredShadow(
    color: Color = Color.Black,
    alpha: Float = 0.05f,
    borderRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 2.dp,
    shadowRadius: Dp = 10.dp,
    spread: Dp = 0.dp,
    enabled: Boolean = true,
    blurRadius: Dp = shadowRadius
): Modifier = colorShadow(color, alpha, borderRadius, offsetX, offsetY, shadowRadius, spread, enabled, blurRadius)
