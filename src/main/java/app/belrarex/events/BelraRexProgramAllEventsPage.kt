package app.belrarex.events

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.core.EventBus2
import app.events.EventsUpdatedEvent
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
     * Any change to the filter selection reloads the list from the first page through
     * onFilterSelectionChanged.
     */
    val filters = BelraRexEventsFilterPicker(::onFilterSelectionChanged)

    override val content: BelraRexProgramAllEventsPageView =
        BelraRexProgramAllEventsPageView(this)

    override fun title(context: Context): String {
        return getStringResource(context, StringIds.allEventsTitle)
    }

    private fun onFilterSelectionChanged() {
        setLoading2(true)
    }

    override fun setLoading2(refresh: Boolean) {
        // Selected option ids are joined with commas, so ids "a" and "b" become "a,b". The filter
        // is null when nothing is selected.
        val filter = if (filters.hasSelection()) listOf("filter" to filters.selectedOptions().joinToString(",", transform = { it.id })) else null
        // The same refresh flag drives the paging reset, item loading and the retry dialog. A
        // retry repeats the same kind of load.
        itemStore.resetPaging(!refresh)
        itemStore.request = PagedListRequest2(
            pageNumber = itemStore.pageNumber(),
            url = "events",
            filter = filter,
            parseItem = { BelraRexEvent(it) },
            success = { server, items -> itemStore.onItemsLoaded(!refresh, server, items) },
            error = { _, _ -> itemStore.showRetryDialog(isRetry = !refresh, context) { this.setLoading2(refresh) } },
        )
    }

    override fun onPause() {
        super.onPause()
        filters.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reload the list whenever an events update is published
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<EventsUpdatedEvent>().collectLatest {
                // collectLatest cancels the previous block when a newer event arrives, so a
                // superseded refresh stops here.
                currentCoroutineContext().ensureActive()
                refreshContent()
            }
        }
    }
}
