/*
 * Supplies W_2-receiver composable lambdas that draw ListCellChevron or ListCellCheckmark.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import j0.W_2

object ImageTextSubtitleCellComposables {

    val withChevron: (@Composable W_2.() -> Unit)
    @Composable get() = { ListCellChevron() }

    val withCheckmark: (@Composable W_2.() -> Unit)
    @Composable get() = { ListCellCheckmark() }
}
