/*
 * Lists the events of one house page by page and opens the house edit screen. loadEvents builds a
 * paged request on houses/{id}/events and hands each result or failure to itemStore, with a retry
 * that calls loadEvents again using the same flag. onCreate sets isLoading from house.canEdit,
 * which the view uses to show the edit button. It then collects HouseEventsChanged events for as
 * long as the lifecycle lasts and reloads the list when one names this house.
 */
package belrarex.houses.detail

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.core.EventBus2
import houseedit.HouseEditScreen
import app.belrarex.registration.ItemListPresenter
import app.main.StringIds
import app.data.request.HouseEventSubmitRequest as HouseEventsChanged
import app.util.getStringResource
import alnotix.BelraRexEvent
import alnotix.BelraRexHouse
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

class HouseEventsPage(
    var house: BelraRexHouse,
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ItemListPresenter(context, lifecycleOwner) {

    /**
     * The JvmName annotations name the JVM getter and setter isLoadingState and setLoadingState.
     */
    @get:JvmName("isLoadingState") @set:JvmName("setLoadingState") var isLoading by mutableStateOf(false)

    private val view = HouseEventsView(this)

    override fun loadEvents(refresh: Boolean) {
        // resetPaging, onItemsLoaded and onAfterRequestFailure all receive the same negated flag;
        // for example, refresh = true passes false to each.
        itemStore.resetPaging(!refresh)
        itemStore.request = PagedListRequest2(
            path = "houses/${house.id}/events",
            page = itemStore.pageNumber,
            parser = ::parseEvent,
            onSuccess = { nxt, items -> itemStore.onItemsLoaded(!refresh, nxt, items) },
            onError = { _, _ -> itemStore.onAfterRequestFailure(!refresh, context) { loadEvents(refresh) } }
        )
    }

    private fun parseEvent(json: JSONObject): BelraRexEvent = BelraRexEvent(json)

    override fun createContent(): HouseEventsView = view

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.houseEvents)

    fun navigateToHouse() {
        navigator?.push(HouseEditScreen(house))
    }

    override fun onCreate() {
        super.onCreate()
        isLoading = house.canEdit
        // Reload the events whenever they change for this house
        lifecycleOwner.lifecycle.coroutineScope.launch {
            // collectLatest cancels the handling of an earlier event when a newer one arrives, and
            // ensureActive stops a cancelled handler before it reloads.
            EventBus2.events.filterIsInstance<HouseEventsChanged>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                // Events for other houses are ignored.
                if (event.houseId == house.id) {
                    reloadItems()
                }
            }
        }
    }
}
