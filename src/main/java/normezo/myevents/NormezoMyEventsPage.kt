/*
 * Loads the event list from the normezo/events/me path, page by page, into the inherited list
 * state. It reloads that list as a refresh whenever an UpdatedEventRequest arrives on the event
 * bus. setRefreshing builds a new paged request on every call, and onCreate must run for the bus
 * subscription to start. The page's content view is created once and then reused.
 */
package normezo.myevents

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.core.EventBus2
import app.data.request.UpdatedEventRequest
import app.events.NormezoEvent
import app.events.views.EventListBase
import app.main.StringIds
import app.util.getStringResource
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2

class NormezoMyEventsPage(context: Context, lifecycleOwner: LifecycleOwner) : EventListBase(context, lifecycleOwner) {

    override fun setRefreshing(refreshing: Boolean) {

        // Paging is reset before the request reads listState.pageNumber, so the page it asks for
        // already reflects this refresh or continuation.
        listState.resetPaging(!refreshing)
        // Loaded items go to listState with the same continuation flag, and on a failure the retry
        // calls setRefreshing again with the same flag, which builds a fresh request.
        listState.request = PagedListRequest2<NormezoEvent>(
            page = listState.pageNumber,
            path = "normezo/events/me",
            parser = { NormezoEvent(it) },
            onSuccess = { total, items -> listState.onItemsLoaded(!refreshing, total, items) },
            onError = { _, _ -> listState.onAfterRequestFailure(!refreshing, context) { setRefreshing(refreshing) } }
        )
    }

    private val contentLazy = lazy { MyEventsTabContent(this) }
    override fun createContent() = contentLazy.value

    override fun getTitle(context: Context): String  =
        context.getStringResource(StringIds.myEventsTabTitle)

    override fun onCreate() {

        super.onCreate()

        lifecycleOwner.lifecycle.coroutineScope.launch {
            // The collection lives in the lifecycle owner's scope, so it ends when that lifecycle
            // is destroyed, and collectLatest cancels unfinished handling of an older event when a
            // newer one arrives.
            EventBus2.events.filterIsInstance<UpdatedEventRequest>().collectLatest {
                kotlin.coroutines.coroutineContext.ensureActive()
                // Every update, whichever event it names, reloads the whole list as a refresh.
                setRefreshing(true)
            }
        }
    }
}
