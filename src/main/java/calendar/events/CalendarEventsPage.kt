/*
 * Shows a paged list of calendar items grouped into month sections, loaded from the path held in
 * key. onCreate wires the list's refresh and load-more callbacks, the view's click handler and two
 * update sources: a listener in EventBus.listeners that merges updated items in place, and a
 * collector of CalendarChangedEvent on EventBus2 that reloads the list. Every load goes through
 * loadItems, whose request hands its success or failure back to itemState. onDestroy cancels the
 * request and removes the listener that onCreate added.
 */
package calendar.events

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.compose.extensions.capitalizeFirst
import app.compose.extensions.replaceAll
import app.calendar.detail.CalendarDetailScreen
import app.calendar2.CalendarChangedEvent
import app.calendar2.CalendarItem
import app.core.EventBus
import app.core.EventBus2
import app.main.StringIds
import app.screens.base.BaseScreen2
import app.ui.compose.SectionedListBuilder
import app.util.getStringResource
import java.time.Month
import java.time.format.TextStyle
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

open class CalendarEventsPage(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : BaseScreen2() {
    open val key = "calendar"
    /**
     * Sections are keyed by month and year together, so March items from two different years get
     * separate sections, although both headers read only "March".
     */
    val itemState: SectionedListBuilder =
        SectionedListBuilder(
            createSectionKey = { (it as CalendarItem).dateTime.month to it.dateTime.year },
            createSectionHeaderTitle = {
                (it as CalendarItem).dateTime.month.getDisplayName(TextStyle.FULL, Locale.getDefault()).capitalizeFirst()
            },
            createItemKey = { (it as CalendarItem).itemId }
        )

    /**
     * The view reads itemState in its constructor, so itemState must stay declared above this
     * property.
     */
    open val listContent: CalendarEventsView by lazy { CalendarEventsView(this) }

    override fun createContent() = listContent

    protected open fun handleItemClick(item: CalendarItem) {
        navigator?.push(CalendarDetailScreen(item))
    }

    override fun onDestroy() {
        itemState.cancelRequest()
        // Falls back to an empty list if no listener was ever registered, and writes the list back
        // after removing this page's entry.
        val itemListeners = EventBus.listeners[CalendarItem::class] ?: ArrayList()
        // Bound references to the same function on the same instance compare equal, so this
        // removes the listener added in onCreate.
        itemListeners.remove(::mergeItems as (List<Any>) -> Unit)
        EventBus.listeners[CalendarItem::class] = itemListeners
    }

    override fun onEnter() {
        // A full reload in refresh mode runs only when itemState decides the data is stale.
        itemState.refreshIfStale { loadItems(true) }
    }

    override fun onCreate() {
        super.onCreate()
        itemState.onRefresh = ::refreshItems
        itemState.onLoadMore = ::refreshIfNeeded
        listContent.onItemClick = ::handleItemClick
        // Keep the shown items in sync with calendar items updated elsewhere
        val itemListeners = EventBus.listeners[CalendarItem::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        itemListeners.add(::mergeItems as (List<Any>) -> Unit)
        EventBus.listeners[CalendarItem::class] = itemListeners
        // The collector lives in the lifecycle owner's scope, so it ends with that lifecycle and
        // not with onDestroy; collectLatest cancels a handler that is still running when a newer
        // change event arrives.
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events().filterIsInstance<CalendarChangedEvent>().collectLatest {
                // This throws once the collector has been cancelled, so the reload is skipped.
                currentCoroutineContext().ensureActive()
                refreshItems()
            }
        }
    }

    override fun onPause() {
        itemState.dismissDialog()
    }

    override fun getTitle(context: Context): String {
        return getStringResource(context, StringIds.calendarEventsTitle)
    }

    private fun loadItems(refreshing: Boolean) {
        // refreshing and the loadMore flag are always opposites here: a refresh passes loadMore =
        // false, a next-page load passes true.
        itemState.resetPaging(!refreshing)
        // The previous request is cancelled before its reference is overwritten, because after the
        // assignment it could no longer be reached.
        itemState.request?.cancel()
        itemState.request =
            PagedListRequest2(
                path = key,
                parser = { json: JSONObject -> CalendarItem(json) },
                onSuccess = { page, items -> applyItems(refreshing, page, items) },
                onError = { message, errorCode -> retryLoad(refreshing, message, errorCode) },
                page = itemState.pageNumber
            )

    }

    /**
     * Passes itemState a retry that repeats the same kind of load; message and errorCode are not
     * used here.
     */
    private fun retryLoad(refreshing: Boolean, message: String, errorCode: Int?) {
        itemState.onAfterRequestFailure(loadMore = !refreshing, context = context) { loadItems(refreshing) }
    }

    private fun applyItems(refreshing: Boolean, page: Int, items: List<CalendarItem>) {
        itemState.onItemsLoaded(!refreshing, page, items)
    }

    // Replaces each shown item with an updated instance carrying the same id
    private fun mergeItems(list: List<CalendarItem>) {
        // With shown items A (id 1) and B (id 2) and an update list holding A' (id 1), the result
        // is A', B; items with no match keep their old instance.
        itemState.items.replaceAll(itemState.items.map { item ->
            list.find { it.itemId == (item as CalendarItem).itemId && it !== item } ?: item
        })
        itemState.onItemsChanged()
    }

    private fun refreshItems() = loadItems(true)

    private fun refreshIfNeeded() {
        // When itemState reports that no more is needed, the call does nothing.
        if (itemState.shouldLoadMore()) {
            loadItems(refreshing = false)
        }
    }
}
