/*
 * Keeps an untyped item list, two Compose-observable flags and two swappable callbacks, each read
 * through a getter and written through a same-named setter overload. Composables that read
 * selected or expanded recompose when the setters change them; the callbacks are plain vars, so
 * replacing one does not trigger recomposition.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Holds mutable state for clickable actions and expansion state.
 */
class AlbumActionsState {
    /**
     * Callers change this list in place through items(), which always returns this same instance.
     */
    private val items = mutableStateListOf<Any>()

    private var selected by mutableStateOf(false)
    private var expanded by mutableStateOf(false)
    private var onDismiss: () -> Unit = {}

    private var onItemClick: (Any) -> Unit = {}

    fun items(): SnapshotStateList<Any> = items

    fun selected(): Boolean = selected

    fun selected(value: Boolean) {
        selected = value
    }

    fun onDismiss(): () -> Unit = onDismiss

    fun onDismiss(value: () -> Unit) {
        onDismiss = value
    }

    fun onItemClick(): (Any) -> Unit = onItemClick

    fun onItemClick(value: (Any) -> Unit) {
        onItemClick = value
    }

    fun expanded(): Boolean = expanded

    fun expanded(value: Boolean) {
        expanded = value
    }
}
