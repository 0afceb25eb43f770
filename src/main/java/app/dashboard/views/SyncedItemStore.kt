/*
 * Keeps a Compose-observable list of photo albums along with loading and selection flags and click
 * and refresh callbacks. On construction it registers a listener with the EventBus under the
 * PhotoAlbum key. Each list the bus delivers is then merged into the stored items.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.core.EventBus
import app.photoalbums.PhotoAlbum

class SyncedItemStore {
    val items = mutableStateListOf<PhotoAlbum>()
    var loading by mutableStateOf(false)
    var selected by mutableStateOf(false)

    var onItemClick: (PhotoAlbum) -> Unit = {}
    var onRefresh: () -> Unit = {}

    init {
        // The bus holds only the lambda, which reaches the store through a weak reference. Once
        // the store is collected, the callback does nothing.
        val storeRef = java.lang.ref.WeakReference(this)
        val callback: (List<PhotoAlbum>) -> Unit = { storeRef.get()?.mergeItems(it) }
        val callbacks = EventBus.listeners
        // Reuses the existing listener list for PhotoAlbum or starts a new one, then writes it
        // back so the first registration creates the map entry.
        val list = EventBus.listeners[PhotoAlbum::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.add(callback as (List<*>) -> Unit)
        callbacks[PhotoAlbum::class] = list
    }

    // Replaces stored items by other instances with the same id from the update.
    private fun mergeItems(newItems: List<PhotoAlbum>) {
        // Order and membership are kept; ids missing from the stored items are not added. For
        // example, items [A1, B1] and update [B2, C1] give [A1, B2].
        val updated = items.map { item ->
            newItems.find { it.id == item.id && it !== item } ?: item
        }
        // The list is cleared and refilled in place, so observers keep the same list object.
        items.clear()
        items.addAll(updated)
    }
}
