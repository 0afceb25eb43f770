package app.ui.compose

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Base for lazy-list view models that keep their rows in the observable items2 list, which also
 * supplies itemCount. After the parent class handles a load, onItemsChanged lets the subclass
 * rebuild items2. The nested classes are row kinds, each carrying a string key.
 */
abstract class KeyedListAdapter : LazyListViewModel() {

    val items2: SnapshotStateList<Any> = mutableStateListOf()

    override val itemCount: Int get() = items2.size

    override fun onItemsLoaded(
        refreshing: Boolean,
        byUser: Int,
        newItems: List<Any>,
    ) {
        super.onItemsLoaded(refreshing, byUser, newItems)
        onItemsChanged()
    }

    abstract fun onItemsChanged()

    interface Keyed {
        val key: String
    }

    class SelectionItem(
        val value: Any?,
        override val key: String
    ) : Keyed {
        var isFirstInSection: Boolean = false

        var isLastInSection: Boolean = false
    }

    class HeaderItem(
        val title: String,
        override val key: String
    ) : Keyed

    class TitleItem(
        val title: String,
        override val key: String
    ) : Keyed
}
