/*
 * Shows the user's room reservations as a paged list split into month sections, and opens a detail
 * screen when one is tapped. onCreate wires the list's refresh and load-more callbacks and starts
 * two lifecycle-scoped collectors that force a reload on each ReservationEvent or MessageEvent.
 * Every load goes through loadReservations, which resets paging and hands a PagedListRequest2 to
 * the list. The request's success and error callbacks feed back into the list with the same
 * inverted force flag. onEnter reloads only when the list reports itself stale, and onPause
 * dismisses its dialog.
 */
package app.reservations

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.compose.extensions.capitalizeFirst
import app.core.EventBus2
import app.data.request.MessageEvent
import app.data.request.ReservationEvent
import app.main.StringIds
import app.roomreservation2.RoomReservationDetailScreen
import app.rooms.RoomReservationItem
import app.screens.base.BaseScreen2
import app.ui.compose.SectionedListBuilder
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

class ReservationListScreen(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : BaseScreen2() {
    /**
     * Sections are keyed by month and year together, so one month in two different years gives two
     * sections, though each title shows only the month name. Each lambda casts to
     * RoomReservationItem, so the list must hold only that type.
     */
    val list = SectionedListBuilder(
        { monthKey(it as RoomReservationItem) },
        { formatMonthTitle(it as RoomReservationItem) },
        { getItemId(it as RoomReservationItem) }
    )
    private val state by lazy { createState() }

    override fun getTitle(context: Context): String {
        return getStringResource(context, StringIds.myReservationsTitle)
    }

    override fun createContent(): MyReservationsPageView {
        return state
    }

    private fun createState(): MyReservationsPageView {
        return MyReservationsPageView(this)
    }

    override fun onCreate() {
        super.onCreate()

        list.onRefresh = {
            loadReservations(force = true)
        }

        // Loads another page only when the list can load more.
        list.onLoadMore = {
            loadIfNotLoading()
        }

        // createContent returns the single lazily built view, so the click handler is set on the
        // view the screen shows.
        createContent().onItemClick = ::onItemClicked

        // Reload whenever a reservation or message event is published.
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events
                .filterIsInstance<ReservationEvent>()
                .collectLatest {
                    // collectLatest cancels a running block when a newer event arrives, and
                    // ensureActive stops a cancelled block before it starts another load.
                    currentCoroutineContext().ensureActive()
                    loadReservations(force = true)
                }
        }

        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events
                .filterIsInstance<MessageEvent>()
                .collectLatest {
                    currentCoroutineContext().ensureActive()
                    loadReservations(force = true)
                }
        }
    }

    override fun onPause() {
        list.dismissDialog()
    }

    override fun onEnter() {
        list.refreshIfStale { loadReservations(force = true) }
    }

    private fun loadReservations(force: Boolean) {
        // The list always gets the inverse of force, here and in onItemsLoaded and
        // onAfterRequestFailure, so all three see one consistent flag for a load.
        list.resetPaging(!force)

        // Read after resetPaging so that the request uses the page number left by the reset.
        val pageNumber = list.pageNumber

        list.request = (
            PagedListRequest2(
                path = "reserve/myRoomReservations",
                page = pageNumber,
                onSuccess = { total, items ->
                    updateList(force, total, items)
                },
                onError = { error, location ->
                    showLoadError(force, error, location)
                },
                parser = ::parseReservation
            )
        )
    }

    private fun parseReservation(it: JSONObject): RoomReservationItem {
        return RoomReservationItem(it)
    }

    private fun updateList(
        force: Boolean,
        total: Int,
        items: List<RoomReservationItem>
    ) {
        list.onItemsLoaded(!force, total, items)
    }

    private fun showLoadError(force: Boolean, error: String, location: Int?) {
        // The error text and location are not passed on; the retry button repeats the load with
        // the same force value.
        list.onAfterRequestFailure(
            !force,
            context,
            onAlertRetryClicked = { retryLoad(force) }
        )
    }

    private fun retryLoad(force: Boolean) {
        loadReservations(force)
    }

    private fun onItemClicked(item: RoomReservationItem) {
        navigator?.push(RoomReservationDetailScreen(item))
    }

    private fun loadIfNotLoading() {
        // A non-forced load starts only when shouldLoadMore agrees.
        if (list.shouldLoadMore()) {
            loadReservations(force = false)
        }
    }

    private fun monthKey(item: RoomReservationItem): Pair<Month, Int> {
        return Pair(item.date.month, item.date.year)
    }

    private fun formatMonthTitle(item: RoomReservationItem): String {
        // The month name follows the default locale at the time of the call, and its first letter
        // is then capitalized.
        val locale = Locale.getDefault()
        val month = item.date.month.getDisplayName(TextStyle.FULL, locale)

        return month.capitalizeFirst()
    }

    private fun getItemId(item: RoomReservationItem): String {
        return item.id
    }
}
