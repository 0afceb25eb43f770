/*
 * Derives the size of placeables laid side by side, separated by spacing.
 */
package app.ui.compose

import androidx.compose.ui.layout.Placeable

class PlaceablesMeasure(val placeables: List<Placeable>, private val spacing: Int) {
    /**
     * Both sizes are computed once on first read, with no locking; an empty list yields 0.
     */
    val width: Int by lazy(LazyThreadSafetyMode.NONE) {
        totalWidth()
    }

    val height: Int by lazy(LazyThreadSafetyMode.NONE) {
        maxHeight()
    }

    private fun maxHeight(): Int {
        return placeables.maxOfOrNull { it.height } ?: 0
    }

    private fun totalWidth(): Int {
        // Widths 10, 20 and 30 with spacing 4 give 68.
        return placeables.sumOf { it.width } + (placeables.size - 1).coerceAtLeast(0) * spacing
    }
}
