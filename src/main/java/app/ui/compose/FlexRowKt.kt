/*
 * Lays out children left to right in wrapping rows with the given gaps and per-row horizontal
 * alignment, handing all measuring and placing to FlexRowMeasurePolicy.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun FlexRow(
    horizontalSpacing: Dp = 0.dp,
    verticalSpacing: Dp = 0.dp,
    alignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit
) {
    // Keyed on all three parameters, so a new policy is built only when one of them changes.
    val measurePolicy = remember(horizontalSpacing, verticalSpacing, alignment) {
        FlexRowMeasurePolicy(
            horizontalSpacing = horizontalSpacing,
            verticalSpacing = verticalSpacing,
            alignment = alignment
        )
    }
    Layout(
        content = content,
        measurePolicy = measurePolicy,
    )
}
