package app.events.views

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.compose.extensions.mergeUpdatedElements
import app.core.EventBus
import app.core.EventBus2
import app.data.request.EventIdRequest
import app.data.request.HouseEventRequest
import app.events.NormezoEvent
import app.normezo.event.EventScreen
import app.screens.base.BaseScreen2
import app.ui.compose.SectionedListBuilder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

abstract class EventListBase(
    val context: Context,
    val lifecycleOwner: LifecycleOwner,
) : BaseScreen2() {
    open val listState = SectionedListBuilder({ getItemId(it as NormezoEvent) }, { getItemTitle(it as NormezoEvent) }, { getItemName(it as NormezoEvent) })

    protected abstract fun setRefreshing(state: Boolean)

    private fun getItemId(item: NormezoEvent) = item.dateKey
    private fun getItemTitle (item: NormezoEvent) = item.dateText
    private fun getItemName (item: NormezoEvent) = item.id
    private fun getItemLabel (item: NormezoEvent) = item.id
    private fun onItemsUpdated(list: List<NormezoEvent>) {
        val existingList = listState.items
        // Elements are matched by event id; onItemsChanged must follow so the list reflects the
        // merge.
        existingList.mergeUpdatedElements(list) { getItemLabel(it as NormezoEvent) }
        listState.onItemsChanged()
    }

    open fun onItemSelected(item: NormezoEvent) {
        navigator?.push(EventScreen(item))
    }

    override fun onEnter() {
        listState.refreshIfStale {
            setRefreshing(true)
        }
    }

    override fun onDestroy() {
        listState.cancelRequest()
        // Bound references to the same function on this instance compare equal, so this removes
        // the one added in onCreate.
        val subscriber = ::onItemsUpdated
        EventBus.unregister(subscriber)
    }

    override fun onClose() {
        setRefreshing(true)
    }

    override fun onCreate() {
        listState.also { state ->
            state.onRefresh = {
                setRefreshing(true)
            }
            state.onLoadMore = {
                // A next page only while more may follow and no load or alert holds it back.
                if (listState.shouldLoadMore()) {
                    setRefreshing(false)
                }
            }
        }

        val subscriber = ::onItemsUpdated
        EventBus.register(subscriber)

        // Both collectors run in the owner's lifecycle scope and are cancelled when it is
        // destroyed.
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<HouseEventRequest>().collectLatest {
                currentCoroutineContext().ensureActive()
                // Any HouseEventRequest goes to handleBack, whatever it carries; the house's page
                // (HouseDetailPage) reloads its own list, once.
                handleBack()
            }
        }
        lifecycleOwner.lifecycle.coroutineScope.launch {
            // Drop an event from the list once a request for its id comes in.
            EventBus2.events.filterIsInstance<EventIdRequest>().collectLatest { request ->
                currentCoroutineContext().ensureActive()
                val items = listState.items
                // removeIf is true only if an event was dropped, so an unknown id triggers no
                // change notice.
                if (items.removeIf { (it as NormezoEvent).id == request.eventId }) {
                    listState.onItemsChanged()
                }
            }
        }
    }

    override fun onRefresh() {
        setRefreshing(true)
    }
}
