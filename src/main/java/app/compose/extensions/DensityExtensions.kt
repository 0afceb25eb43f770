/*
 * Converts between dp, sp and pixel units through a Compose Density, with one composable variant
 * that reads the density from the current composition.
 */
package app.compose.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

fun Density.dpToSize(dp: Int): TextUnit = dp.dp.toSp()

fun Density.toPx(dp: Float): Float = dp.dp.toPx()

@Composable
fun Float.toPxComposable(): Float = LocalDensity.current.toPx(this)

/**
 * Converts the sp value to pixels and rounds to the nearest whole pixel.
 */
fun Density.roundToPx(sp: TextUnit): Int = sp.roundToPx()

fun Density.toIntSize(size: DpSize): IntSize =
    IntSize(size.width.roundToPx(), size.height.roundToPx())
