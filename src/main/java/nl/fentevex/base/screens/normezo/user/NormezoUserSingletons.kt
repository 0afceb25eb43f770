/*
 * Holds one shared composable lambda that draws a DEImage at the given size, with the failed icon
 * hidden and a 20 dp placeholder font.
 */
package nl.fentevex.base.screens.normezo.user

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import images.DEImage
import images.ImageTypeState

object NormezoUserSingletons {
    val lambda: @Composable (ImageTypeState, Dp) -> Unit = { state, size ->
        DEImage(
            state,
            size,
            hideFailedIcon = true,
            placeholderFontSize = 20.dp
        )
    }
}
