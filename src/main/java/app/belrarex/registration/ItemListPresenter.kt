/*
 * Keeps a list of BelraRexEvent items grouped into dated sections and reloads it in response to
 * screen lifecycle calls and bus events. Subclasses supply loadEvents, where true asks for a fresh
 * load and false for a next page, and every reload path ends there. onCreate wires the store's
 * refresh and paging callbacks, registers onItemsUpdated as an EventBus listener and starts three
 * EventBus2 collectors on the lifecycle scope. onDestroy cancels the pending request and removes
 * that listener.
 */
package app.belrarex.registration

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.compose.extensions.mergeUpdatedElements
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventIdLookupRequest
import app.data.request.UpdatedEventLookupRequest as LoadItemsResult
import app.data.request.HouseEventSubmitRequest as RefreshItemsResult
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
     * Items are stored untyped, so each key lambda casts to BelraRexEvent: items are grouped by
     * date, headed by startDateLabel and identified by id.
     */
    val itemStore = SectionedListBuilder(
        createSectionKey = { (it as BelraRexEvent).date },
        createSectionHeaderTitle = { (it as BelraRexEvent).startDateLabel },
        createItemKey = { (it as BelraRexEvent).id }
    )

    protected abstract fun loadEvents(refresh: Boolean)

    fun onItemClicked(item: BelraRexEvent) {
        navigator?.push(EventDetailScreen(item))
    }

    open fun reloadItems() = onRefresh()

    /**
     * Both item lists are emptied before reloading, so old rows are gone even if the fresh load
     * returns fewer items.
     */
    open fun clearAndReload() {
        itemStore.items.clear()
        itemStore.items2.clear()
        onRefresh()
    }

    override fun onEnter() {
        // A load starts only when the store judges its content stale, so re-entering the screen
        // with fresh data does not fetch again.
        itemStore.refreshIfStale { loadEvents(true) }
    }

    override fun onDestroy() {
        itemStore.cancelRequest()
        // Unsubscribe from item list updates
        @Suppress("UNCHECKED_CAST")
        val belraRexEventItemListeners = EventBus.listeners()
            .getOrPut(BelraRexEvent::class) { mutableListOf() } as MutableList<(List<BelraRexEvent>) -> Unit>
        // Uses the same class key and function reference as the add in onCreate, so the matching
        // listener is the one removed.
        belraRexEventItemListeners.remove(::onItemsUpdated)
    }

    override fun onClose() = loadEvents(true)

    override fun onCreate() {
        itemStore.onRefresh = { loadEvents(true) }
        // A next page only while more may follow and no load or alert holds it back.
        itemStore.onLoadMore = { if (itemStore.shouldLoadMore()) loadEvents(false) }
        // Subscribe to item list updates
        @Suppress("UNCHECKED_CAST")
        val belraRexEventItemListeners2 = EventBus.listeners()
            .getOrPut(BelraRexEvent::class) { mutableListOf() } as MutableList<(List<BelraRexEvent>) -> Unit>
        belraRexEventItemListeners2.add(::onItemsUpdated)

        lifecycleOwner.lifecycle.coroutineScope.launch {
            // collectLatest cancels a still-running handler when a newer event arrives, and
            // ensureActive stops a cancelled handler before it reloads.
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
                if (itemStore.items.removeIf { (it as BelraRexEvent).id == request.eventId }) {
                    itemStore.onItemsChanged()
                }
            }
        }
    }

    override fun onRefresh() = loadEvents(true)

    private fun onItemsUpdated(items: List<BelraRexEvent>) {
        // Incoming events are matched to stored ones by id. The change is then signalled so the
        // sections are rebuilt.
        itemStore.items.mergeUpdatedElements(items) { (it as BelraRexEvent).id }
        itemStore.onItemsChanged()
    }
}
