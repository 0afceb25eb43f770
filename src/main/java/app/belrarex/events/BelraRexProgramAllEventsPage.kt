/*
 * Shows a paged list of events loaded from the "events" path and narrowed by the filter picker. A
 * filter change or an EventsUpdatedEvent on EventBus2 starts a new load. loadEvents rebuilds the
 * paging request on the shared itemStore, and its callbacks pass results, or a retry, back into
 * that store. The view built in content reads both filters and itemStore.
 */
package app.belrarex.events

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.core.EventBus2
import app.data.request.EventIdLookupRequest as EventsUpdatedEvent
import app.belrarex.registration.ItemListPresenter
import app.main.StringIds
import app.util.getStringResource
import alnotix.BelraRexEvent
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2

class BelraRexProgramAllEventsPage(context: Context, lifecycleOwner: LifecycleOwner) : ItemListPresenter(context, lifecycleOwner) {

    /**
     * The picker gets onFilterSelectionChanged as its callback, so every selection change starts a
     * refresh load.
     */
    val filters = BelraRexEventsFilterPicker(::onFilterSelectionChanged)

    val content: BelraRexProgramAllEventsPageView =
        BelraRexProgramAllEventsPageView(this)

    override fun createContent() = content

    override fun getTitle(context: Context): String {
        return getStringResource(context, StringIds.allEventsTitle)
    }

    private fun onFilterSelectionChanged() {
        loadEvents(true)
    }

    override fun loadEvents(refresh: Boolean) {
        // The ids of getAvailableItems are joined with commas; for example, ids a and b give
        // filter=a,b. With no items, the request carries no parameters.
        val filter = if (filters.hasItems()) listOf("filter" to filters.getAvailableItems().joinToString(",", transform = { it.id })) else null
        // The store always gets the inverse of refresh. A refresh passes false to resetPaging,
        // onItemsLoaded and onAfterRequestFailure alike, so paging and the result handling agree.
        itemStore.resetPaging(!refresh)
        itemStore.request = PagedListRequest2(
            page = itemStore.pageNumber,
            path = "events",
            parameters = filter,
            parser = { BelraRexEvent(it) },
            onSuccess = { server, items -> itemStore.onItemsLoaded(!refresh, server, items) },
            onError = { _, _ -> itemStore.onAfterRequestFailure(!refresh, context) { this.loadEvents(refresh) } },
        )
    }

    override fun onPause() {
        super.onPause()
        filters.collapse()
    }

    override fun onCreate() {
        super.onCreate()
        // Reload the list whenever an events update is published
        lifecycleOwner.lifecycle.coroutineScope.launch {
            // collectLatest cancels a reload block that is still running when a newer event
            // arrives. ensureActive then stops a cancelled block before it reaches reloadItems.
            EventBus2.events.filterIsInstance<EventsUpdatedEvent>().collectLatest {
                currentCoroutineContext().ensureActive()
                reloadItems()
            }
        }
    }
}
