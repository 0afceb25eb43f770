/*
 * Measures each child at its own preferred size, packs the children greedily into rows that fit
 * the parent width, then places the rows top to bottom. The measure pass groups placeables into
 * PlaceablesMeasure rows with the horizontal gap, and placeRows walks those rows and aligns each
 * one within the full width. The layout is always the incoming maxWidth wide and as tall as the
 * rows plus gaps, clamped to maxHeight.
 */
package app.ui.compose

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset
import kotlin.math.roundToInt

internal class FlexRowMeasurePolicy(
    private val horizontalSpacing: Dp,
    private val verticalSpacing: Dp,
    private val alignment: Alignment.Horizontal
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val horizontalSpacingPx = horizontalSpacing.toPx().roundToInt()
        val verticalSpacingPx = verticalSpacing.toPx().roundToInt()
        val rows = mutableListOf<PlaceablesMeasure>()
        var currentRowPlaceables = mutableListOf<Placeable>()
        var availableSpace = constraints

        measurables.forEach {
            // Empty Constraints leave the child unbounded, so it reports its own preferred size
            // whatever the parent allows.
            val placeable = it.measure(Constraints())

            // availableSpace is the parent constraints shrunk by what this row already uses; e.g.
            // maxWidth 300, gap 8: a 100-wide child leaves 192, a 150-wide child then leaves 34,
            // so a following 50-wide child starts a new row.
            if (placeable.width !in availableSpace.minWidth..availableSpace.maxWidth) { // Move to the next row
                rows += PlaceablesMeasure(currentRowPlaceables, horizontalSpacingPx)
                currentRowPlaceables = mutableListOf()
                availableSpace = constraints
            }

            availableSpace = availableSpace.offset(horizontal = -(placeable.width + horizontalSpacingPx))
            currentRowPlaceables += placeable
        }
        rows += PlaceablesMeasure(currentRowPlaceables, horizontalSpacingPx)
        // The last row is always added, so rows is never empty and there are rows.size - 1
        // vertical gaps.
        val totalHeight = rows.sumOf { it.height } + (rows.size - 1) * verticalSpacingPx
        val rowMaxWidth = constraints.maxWidth
        val rowHeight = totalHeight.coerceAtMost(constraints.maxHeight)

        return layout(rowMaxWidth, rowHeight) {
            placeRows(rows, alignment, rowMaxWidth, this@measure, verticalSpacingPx, horizontalSpacingPx)
        }
    }

    companion object {
        private fun Placeable.PlacementScope.placeRows(
            rows: List<PlaceablesMeasure>,
            alignment: Alignment.Horizontal,
            rowMaxWidth: Int,
            measureScope: MeasureScope,
            verticalSpacingPx: Int,
            horizontalSpacingPx: Int
        ) {
            var yPosition = 0

            // alignment.align gives each row's start offset; with Center, a 200-wide row in 300
            // starts at 50.
            rows.forEach { row ->
                val startX = alignment.align(row.width, rowMaxWidth, measureScope.layoutDirection)

                var xPosition = startX

                row.placeables.forEach { placeable ->
                    placeable.place(
                        xPosition,
                        yPosition,
                    )
                    xPosition += placeable.width + horizontalSpacingPx
                }
                yPosition += row.height + verticalSpacingPx
            }
        }
    }
}
