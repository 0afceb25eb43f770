/*
 * Loads the check-in events page by page into an EventFieldBindings list state and connects the
 * screen's lifecycle hooks to it. Every load goes through setRefreshing, which resets paging,
 * builds a PagedListRequest2 for the current page, and routes success to onItemsLoaded and failure
 * to a retry prompt. A bus collector started in onCreate reloads with a true flag on each
 * CheckInEvent. The content view is built once and reused.
 */
package events

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.core.AppContextProvider
import app.core.EventBus2
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import app.main.StringIds
import app.events.NormezoEvent
import nl.fentevex.base.networking.requests.PagedListRequest2
import app.events.updates.CheckInEvent as RequestEvent
import util.getStringResource
import app.events.views.EventListBase
import app.events.checkin.QrScanScreen

class NormezoEventsPresenter(context: Context, lifecycleOwner: LifecycleOwner) : EventListBase(context,lifecycleOwner)
{
    override val listState = EventFieldBindings()

    override fun onCreate()
    {
        // Passes true, so resetPaging and the callbacks receive false.
        listState.onRefresh = {
            setRefreshing(true)
        }
        // Requests with a false flag only when the list state reports more to load; otherwise
        // nothing is requested.
        listState.onDismiss = {
            if(listState.shouldLoadMore())
                setRefreshing(false)
        }

        // Listen for request events
        lifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels the previous handler when a new CheckInEvent arrives, and the
            // collector stops when the lifecycle scope ends.
            EventBus2.events.filterIsInstance<RequestEvent>().collectLatest {
                // Throws CancellationException if this handler was already cancelled, so a
                // superseded event sends no request.
                currentCoroutineContext().ensureActive()
                setRefreshing(true)
            }
        }
    }

    override fun onEnter()
    {
        // refreshIfStale decides whether this block runs; when it does, the request uses a true
        // flag.
        listState.refreshIfStale {
            setRefreshing(true)
        }
    }

    override fun onPause()
    {
        // Drops the pending request while paused; onEnter may request again.
        listState.cancelRequest()
    }

    override fun onClose()
    {
        // Closing also starts a load with a true flag.
        setRefreshing(true)
    }

    override fun onRefresh()
    {
        // This hook only dismisses the list state's dialog; the load for listState.onRefresh is
        // set up in onCreate.
        listState.dismissDialog()
    }

    /** Opens the scanner to check in to the chosen event. */
    fun onCheckInSelected(event: NormezoEvent) {
        // Does nothing when navigator is null.
        navigator?.push(QrScanScreen(event))
    }

    override fun getTitle(context: Context): String
    {
        return context.getStringResource(StringIds.my_check_ins)
    }

    /**
     * The negated flag goes to resetPaging and, through the callbacks, to onItemsLoaded and
     * onAfterRequestFailure, so all three see the same value.
     */
    override fun setRefreshing(refreshing: Boolean)
    {
        // Init list state, prepare UI and request data
        listState.resetPaging( !refreshing )
        // pageNumber is read after resetPaging, so it reflects the reset; assigning replaces any
        // earlier request object.
        listState.request = PagedListRequest2(
            page = listState.pageNumber,
            path = "normezo/events/myCheckIns",
            parser = NormezoEvent.Companion::fromJSON,
            onSuccess = {page,items-> applyItemsUpdate(refreshing,page,items) },
            onError = { _, _ -> applyCheckInUpdate(refreshing) } )
    }

    private fun applyItemsUpdate( refreshing: Boolean, page: Int, items: List<NormezoEvent> )
    {
        // Add items to list
        listState.onItemsLoaded( !refreshing, page, items )
    }

    private fun applyCheckInUpdate( refreshing: Boolean )
    {
        // Offer a retry on error
        listState.onAfterRequestFailure( !refreshing, AppContextProvider.context ) {
            // The retry repeats setRefreshing with the original flag, which resets paging and
            // rebuilds the request.
            setRefreshing(refreshing)
        }
    }

    /**
     * Built on first access and then kept; Kotlin's lazy is synchronized by default.
     */
    private val presenterLazy : Lazy<FreshmanCheckInPageView> = lazy { createPresenter(this) }

    private fun createPresenter( presenter : NormezoEventsPresenter ) : FreshmanCheckInPageView
    {
        return FreshmanCheckInPageView(presenter)
    }

    override fun createContent() : FreshmanCheckInPageView
    {
        // Every call returns the same view instance.
        return presenterLazy.value
    }
}
