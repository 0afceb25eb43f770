/*
 * Runs when an item's content leaves composition, deleting every entry with its key from items,
 * but only for items marked as animating out.
 */
package app.ui.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList

class SelectionDisposable(
    private val item: AnimatedItem,
    private val items: SnapshotStateList<AnimatedItem>,
) : DisposableEffectResult {

    override fun dispose() {
        if (item.isAnimating) {
            items.removeAll { it.key == item.key }
        }
    }
}
