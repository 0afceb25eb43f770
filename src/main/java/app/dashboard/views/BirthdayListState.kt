/*
 * Holds Compose state for a birthday list: a snapshot list, loading and expanded flags, and no-op
 * callback slots for the UI to replace. Construction adds an EventBus listener under NewsItem that
 * swaps in updated copies with the same id, and it reaches the list only through a weak reference.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.core.EventBus
import news.NewsItem

class BirthdayListState {
    val birthdays = mutableStateListOf<NewsItem>()
    /**
     * A property named isLoading gets the JVM setter setLoading, which would clash with this
     * private property's setter, so this one is renamed; the expanded pair does the same.
     */
    @set:JvmName("setLoadingState") private var loading by mutableStateOf(false)
    var isLoading: Boolean
        get() = loading
        set(value) { loading = value }
    @set:JvmName("setExpandedState") private var expanded by mutableStateOf(false)
    var isExpanded: Boolean
        get() = expanded
        set(value) { expanded = value }
    var onItemClick: (NewsItem) -> Unit = {}
    var onItemAction: (NewsItem, () -> Unit) -> Unit = { _, _ -> }
    var onItemDelete: (NewsItem) -> Unit = {}
    var onItemChecked: (NewsItem, Boolean) -> Unit = { _, _ -> }
    var onDismiss: () -> Unit = {}
    var onItemLongPress: (NewsItem) -> Unit = { _ -> }
    var onQueryChange: (String) -> Unit = { _ -> }

    init {
        // Swaps in updated copies of items that carry the same id
        val birthdaysRef = java.lang.ref.WeakReference(birthdays)
        val onNewsUpdated: (List<NewsItem>) -> Unit = listener@{ newItems ->
            val birthdays = birthdaysRef.get() ?: return@listener
            // The current order and length are kept: a list [A(1), B(2)] given the update [A'(1),
            // C(3)] becomes [A'(1), B(2)], and C is not added.
            birthdays.map { item -> newItems.firstOrNull { it.id == item.id && it !== item } ?: item }.also {
                birthdays.clear()
                birthdays.addAll(it)
            }
        }
        // Registers the listener for NewsItem updates on the event bus
        EventBus.listeners[NewsItem::class] =
            (EventBus.listeners[NewsItem::class] ?: ArrayList()).apply {
                @Suppress("UNCHECKED_CAST")
                add(onNewsUpdated as (List<*>) -> Unit)
            }
    }

}
