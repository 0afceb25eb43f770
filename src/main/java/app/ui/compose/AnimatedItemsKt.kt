/*
 * Keeps a rendered copy of a source list so that rows fade in when added and fade out before they
 * are dropped when removed. mergeItems rebuilds the shared items list from the source and leaves
 * removed entries in place with isAnimating set. A row is shown only while isVisible is true and
 * isAnimating is false. logStateChange, run through stateChangeEffect for each keyed row, switches
 * isVisible on, which starts the fade-in. SelectionDisposable deletes a removed row from items
 * once its exit fade ends and its content leaves composition.
 */
package app.ui.compose

import app.util.Logger
import app.ixvario.model.Member
import app.compose.extensions.animatePlacement
import app.compose.extensions.replaceAll
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

@Composable
fun AnimatedItemList(
    list: List<Any>,
    key: (Any) -> Any,
    itemView: @Composable (Any) -> Unit,
) {
    val items = remember { mutableStateListOf<AnimatedItem>() }
    stateChangeEffect(list.toList()) {
        mergeItems(list, items, key)
    }
    for (aItem in items) {
        // Keying by the item's key keeps each row's state and effects attached to the same item
        // when rows are inserted or moved.
        key(aItem.key) {
            stateChangeEffect(Unit) {
                logStateChange(aItem)
            }
            AnimatedVisibility(
                visible = aItem.isVisible && !aItem.isAnimating,
                modifier = Modifier.animatePlacement(),
                enter = fadeIn(initialAlpha = 0f),
                exit = fadeOut(targetAlpha = 0f),
            ) {
                DisposableEffect(Unit) {
                    SelectionDisposable(aItem, items)
                }
                itemView(aItem.payload)
            }
        }
    }
}

private fun logStateChange(item: AnimatedItem) {
    val payload = item.payload
    val member = payload as? Member
    Logger.log("state change effect: ${member?.displayName}")
    // A new row arrives hidden from mergeItems, so flipping this flag is what makes it fade in.
    item.isVisible = true
}

// Rebuilds the list from the source; items no longer present stay at their
// position, flagged as animating, so they can animate out before removal.
private fun mergeItems(
    source: List<Any>,
    list: SnapshotStateList<AnimatedItem>,
    key: (Any) -> Any
) {
    val newList =
        source.map { payload ->
            val id = key.invoke(payload)
            val aItem = AnimatedItem(payload, id)
            val existing =
                list.firstOrNull { item -> item.key == id }
            // Visibility carries over from the old entry with the same key, and a new key starts
            // hidden.
            aItem.isVisible = existing?.isVisible ?: false
            aItem.isAnimating = false
            aItem
        }.toMutableList()
    // Example: old [A, B, C] with source [A, C] gives [A, C], then B goes back at index 1 as [A,
    // B, C] and is flagged as animating. With an empty source, each old item is appended in order.
    for ((index, oldItem) in list.withIndex()) {
        if (!newList.any { item -> item.key == oldItem.key }) {
            if (index < newList.size) {
                newList.add(index, oldItem)
            } else {
                newList.add(oldItem)
            }
            oldItem.isAnimating = true
        }
    }
    list.replaceAll(newList)
}
