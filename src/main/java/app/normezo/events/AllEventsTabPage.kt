/*
 * Shows a paged list of events from "normezo/events", narrowed by the filter model's items.
 * setRefreshing stores a request on listState. A successful load passes the page to
 * listState.onItemsLoaded. A failure goes to listState.onAfterRequestFailure with a retry that
 * rebuilds the same request. The lambda given to FilterOptionsModel calls reloadEvents, which
 * starts a new search. onCreate links the view's button to showAlert.
 */
package app.normezo.events

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.events.NormezoEvent
import app.events.views.EventListBase
import app.normezo.NormezoSession
import app.house.event.EventCreateScreen
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2

class AllEventsTabPage(context: Context, lifecycleOwner: LifecycleOwner) : EventListBase(context, lifecycleOwner) {

    val filterModel = FilterOptionsModel { reloadEvents() }

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.allEventsTitle)

    override fun createContent(): AllEventsTabPageView = viewLazy

    private fun reloadEvents() {
        setRefreshing(true)
    }

    override fun onPause() {
        super.onPause()
        // Stops a filter-options load that is still running when the page leaves the foreground.
        filterModel.cancelRequest()
    }

    override fun setRefreshing(isNewSearch: Boolean) {
        // The flag is the inverse of isNewSearch. onItemsLoaded and onAfterRequestFailure get the
        // same inverse, so every step of one load sees a single value.
        listState.resetPaging(!isNewSearch)

        // Build the filter query parameter from the filter options' IDs
        val selectedIds = if (filterModel.hasItems()) filterModel.getAvailableItems().joinToString(",") { it.id } else null
        // For items with ids "a" and "b" this gives [("filter", "a,b")]. With no items the
        // parameters are null and no filter is sent.
        val extra = if (selectedIds != null) listOf("filter" to selectedIds) else null

        // The page number is read after resetPaging, so it reflects the reset for this load.
        listState.request = PagedListRequest2(
            page = listState.pageNumber,
            path = "normezo/events",
            parameters = extra,
            parser = { json -> NormezoEvent(json) },
            onSuccess = { page, events -> onItemsSelected(isNewSearch, page, events) },
            onError = { _, _ -> showFilterDialog(isNewSearch) }
        )
    }

    private fun createView(): AllEventsTabPageView {
        return AllEventsTabPageView(this)
    }

    /**
     * Built once, so createContent always returns the same view and the onRetry set in onCreate
     * reaches it.
     */
    private val viewLazy by lazy { createView() }

    private fun onItemsSelected(isNewSearch: Boolean, page: Int, events: List<NormezoEvent>) {
        listState.onItemsLoaded(!isNewSearch, page, events)
    }

    private fun showFilterDialog(isNewSearch: Boolean) {
        // The retry calls setRefreshing with the same isNewSearch, so it repeats the same kind of
        // load.
        listState.onAfterRequestFailure(!isNewSearch, context) {
            setRefreshing(isNewSearch)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The view's floating button calls onRetry, so a tap ends up in showAlert.
        createContent().onRetry = this::showAlert
    }

    private fun showAlert() {
        // If there is no user status, house or navigator, nothing is pushed.
        NormezoSession.getUserStatus()?.house?.let {
            navigator?.push(EventCreateScreen(it))
        }
    }
}
