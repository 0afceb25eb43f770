package app.belrarex.registration

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.compose.extensions.mergeUpdatedElements
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventIdLookupRequest
import app.data.request.LoadItemsResult
import app.data.request.RefreshItemsResult
import app.belrarex.EventDetailScreen
import app.screens.base.BaseScreen2
import app.ui.compose.SectionedListBuilder
import alnotix.BelraRexEvent
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

abstract class ItemListPresenter(
    val context: Context,
    val lifecycleOwner: LifecycleOwner
) : BaseScreen2() {

    /**
     * Sections are keyed by date, with startDateLabel as subtitle and id as title.
     */
    val itemStore = SectionedListBuilder<BelraRexEvent, String>(
        identitySelector = { it.date },
        subtitleSelector = { it.startDateLabel },
        titleSelector = { it.id }
    )

    protected abstract fun setLoading2(isLoading: Boolean)

    fun onItemClicked(item: BelraRexEvent) {
        navigator?.push(EventDetailScreen(introEvent = item))
    }

    open fun reloadItems() = onBack()

    /**
     * Both items and sections are cleared so no stale entry survives the reload.
     */
    open fun clearAndReload() {
        itemStore.items.clear()
        itemStore.sections.clear()
        onBack()
    }

    override fun onEnter() {
        itemStore.runOnEnter { setActive(true) }
    }

    override fun onPause() {
        itemStore.cancelLoading()
        // Unsubscribe from item list updates
        @Suppress("UNCHECKED_CAST")
        val belraRexEventItemListeners = EventBus.listeners
            .getOrPut(BelraRexEvent::class) { mutableListOf() } as MutableList<(List<BelraRexEvent>) -> Unit>
        belraRexEventItemListeners.remove(::onItemsUpdated)
    }

    override fun onClose() = setLoading2(true)

    override fun onDestroy() {
        itemStore.setOnLoading { setLoading2(true) }
        // Loading is cleared here only when the store ended up empty.
        itemStore.setOnLoaded { if (itemStore.isItemsEmpty()) setLoading2(false) }
        // Subscribe to item list updates
        @Suppress("UNCHECKED_CAST")
        val belraRexEventItemListeners2 = EventBus.listeners
            .getOrPut(BelraRexEvent::class) { mutableListOf() } as MutableList<(List<BelraRexEvent>) -> Unit>
        belraRexEventItemListeners2.add(::onItemsUpdated)

        lifecycleOwner.lifecycle.coroutineScope.launch {
            // collectLatest cancels a still-running handler when a newer result arrives, and
            // ensureActive stops a cancelled run before it reloads.
            EventBus2.events.filterIsInstance<LoadItemsResult>().collectLatest { _ ->
                currentCoroutineContext().ensureActive()
                reloadItems()
            }
        }

        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<RefreshItemsResult>().collectLatest { _ ->
                currentCoroutineContext().ensureActive()
                clearAndReload()
            }
        }

        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<EventIdLookupRequest>().collectLatest { request ->
                currentCoroutineContext().ensureActive()
                // Drop the item that matches the requested event id
                if (itemStore.items.removeIf { it.id == request.eventId }) {
                    itemStore.onItemsChanged()
                }
            }
        }
    }

    override fun onRefresh() = itemStore.reload()

    private fun onItemsUpdated(items: List<BelraRexEvent>) {
        // Entries are matched by id when merging the incoming list.
        mergeUpdatedElements(itemStore.items, items) { it.id }
        itemStore.onItemsChanged()
    }
}
