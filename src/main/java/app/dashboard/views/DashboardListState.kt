package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.lang.ref.WeakReference
import app.catalog.Offer
import app.core.EventBus

/**
 * Holds mutable state for dashboard list items and UI flags.
 */
class DashboardListState {
    private val items = mutableStateListOf<Offer>()

    private var selected by mutableStateOf(false)
    private var expanded by mutableStateOf(false)
    private var onDismiss: () -> Unit = {}

    private var onItemClick: (Offer) -> Unit = {}

    init {
        // Only offers already in the list change, and they keep their order. Offers in an update
        // with unknown ids are never added.
        // The listener holds the list weakly so the bus does not keep this state alive.
        val itemsRef = WeakReference(items)
        val listener: (List<Offer>) -> Unit = listener@{ newItems ->
            val items = itemsRef.get() ?: return@listener
            // Replace entries by a different instance with the same id, when one arrives.
            val mergedItems = items.map { item ->
                newItems.firstOrNull { it.id == item.id && it !== item } ?: item
            }
            items.clear()
            items.addAll(mergedItems)
        }
        // Register the listener for Offer list updates on the event bus.
        val subscribers = EventBus.listeners
        // Append to any existing list so earlier subscribers stay registered.
        val listeners = EventBus.listeners[Offer::class] ?: ArrayList()
        // Bus listeners are typed over List<*>. This one treats every element as an Offer, so only
        // Offer lists may be posted under this key.
        @Suppress("UNCHECKED_CAST")
        listeners.add(listener as (List<*>) -> Unit)
        subscribers[Offer::class] = listeners
    }

    fun items(): SnapshotStateList<Offer> = items

    fun selected(): Boolean = selected

    fun selected(value: Boolean) {
        selected = value
    }

    fun onDismiss(): () -> Unit = onDismiss

    fun onDismiss(value: () -> Unit) {
        onDismiss = value
    }

    fun onItemClick(): (Offer) -> Unit = onItemClick

    fun onItemClick(value: (Offer) -> Unit) {
        onItemClick = value
    }

    fun expanded(): Boolean = expanded

    fun expanded(value: Boolean) {
        expanded = value
    }

}
