package app.normezo.detail

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.data.request.HouseEventRequest as HouseUpdatedEvent
import app.core.EventBus
import app.events.GuestHouse
import app.events.NormezoEvent
import app.events.views.EventListBase
import app.house.event.EventCreateScreen
import app.main.StringIds
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

class HouseDetailPage(
    var house: GuestHouse,
    context: Context,
    lifecycleOwner: LifecycleOwner
) : EventListBase(context, lifecycleOwner) {
    private val topBar = HouseDetailEventsContent(this)
    private val refreshing = mutableStateOf(false)

    override fun setRefreshing(refresh: Boolean) {
        // Paging is kept only for loads that are not refreshes.
        listState.resetPaging(!refresh)

        // Example: a house with id 12 loads from "normezo/houses/12/events", at the page the
        // list view model is currently on.
        val path = "normezo/houses/" + house.id + "/events"

        listState.request = PagedListRequest2(
            page = listState.pageNumber,
            path = path,
            parser = { parseEvent(it) },
            onSuccess = { page, items -> updateItems(refresh, page, items) },
            onError = { _, _ -> confirmAndRefresh(refresh) },
        )
    }

    override fun createContent(): HouseDetailEventsContent = topBar

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.eventsTitle)

    fun navigateToHouse() {
        navigator?.push(EventCreateScreen(house))
    }

    fun isAddButtonVisible() = refreshing.value

    fun setAddButtonVisible(value: Boolean) {
        this.refreshing.value = value
    }

    private fun parseEvent(json: JSONObject) = NormezoEvent(json)

    private fun updateItems(refresh: Boolean, page: Int, items: List<NormezoEvent>) {
        listState.onItemsLoaded(!refresh, page, items)
    }

    private fun confirmAndRefresh(refresh: Boolean) {
        // Retrying repeats the same load, keeping the original refresh flag.
        listState.onAfterRequestFailure(!refresh, context, onAlertRetryClicked = { setRefreshing(refresh) })
    }

    override fun onCreate() {
        super.onCreate()

        // The events content shows the add button and its extra list padding only while this flag
        // is set, so here it follows whether events may be added to the house.
        setAddButtonVisible(house.canAddEvents)

        // Reload the events whenever this house is reported as updated.
        lifecycleOwner.lifecycle.coroutineScope.launch {
            // collectLatest cancels an earlier handler when a newer update arrives; ensureActive
            // lets a cancelled handler stop before refreshing.
            EventBus.events.filterIsInstance<HouseUpdatedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                // Compares against the current house, which changes when the screen swaps houses,
                // so only that house's updates reload the list.
                if (event.houseId == house.id) {
                    setRefreshing(true)
                }
            }
        }
    }
}
