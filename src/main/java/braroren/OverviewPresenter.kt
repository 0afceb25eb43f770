/*
 * Drives the month overview tab. It fetches per-day availability for the visible month from
 * braroren/overview and merges the days into the view model by date. It remembers fetched months,
 * so returning to a month skips the network. onCreate wires the view-model callbacks, loads the
 * first month, registers a CalendarItem listener on EventBus and collects CalendarChangedEvent
 * from EventBus2; both updates force a full reload. onDestroy removes the same listener reference.
 */
package braroren

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.calendar2.CalendarChangedEvent
import app.calendar2.CalendarItem
import app.core.EventBus
import app.core.EventBus2
import app.core.AlertDialog
import app.util.getStringResource
import app.main.StringIds
import app.screens.base.BaseScreen2
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import braroren.detail.EventDetailScreen
import java.time.YearMonth
import java.time.format.DateTimeFormatter

internal class OverviewPresenter(
    private val lifecycleOwner: LifecycleOwner
) : BaseScreen2() {

    private val viewModel by lazy {
        BraroRenScreenEventsPageView()
    }

    /**
     * Months already merged into eventsByDate; loadOverview returns early for these, and refresh
     * empties the set to force refetching.
     */
    private val loadedMonths = mutableSetOf<YearMonth>()
    /**
     * Holds the latest fetch only, so the next load can cancel it.
     */
    private var request: NetworkRequest? = null


    private fun loadOverview() {
        val month = viewModel.calendarState.monthState.currentMonth
        if (month in loadedMonths) return
        // Cancel before replacing the reference, so at most one fetch is held here.
        request?.cancel()
        viewModel.isLoading = true
        // The month is sent as its first day in yyyy-MM-dd form. putAll keeps other months' days
        // and replaces a refetched date's entry. The month is recorded only on success, so a
        // failed month is fetched again next time.
        request = PagedListRequest2(
            path = "braroren/overview",
            parameters = listOf("dateForMonth" to month.atDay(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))),
            parser = BraroRenDay.Companion::parse,
            onSuccess = { _, days ->
                viewModel.isLoading = false
                viewModel.eventsByDate.putAll(days.associateBy { it.date })
                loadedMonths.add(month)
            },
            onError = { _, _ ->
                viewModel.isLoading = false
                viewModel.dialogContent = AlertDialog.retryCancelDialog { loadOverview() }
            }
        )
    }

    /**
     * The list is ignored; any update clears the cache and reloads the visible month.
     */
    private fun onCalendarItemsUpdated(list: List<CalendarItem>) {
        loadedMonths.clear()
        refresh()
    }

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.overviewTabTitle)

    override fun onDestroy() {
        super.onDestroy()
        // Stop listening for calendar item updates
        val listener = ::onCalendarItemsUpdated
        val listeners = EventBus.listeners
        // Gets the existing list or a new one and writes it back, so the map entry exists
        // afterwards even if nothing was registered.
        val list = EventBus.listeners[CalendarItem::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        (list as MutableCollection<Any>).remove(listener)
        listeners[CalendarItem::class] = list
    }

    override fun createContent() = viewModel

    fun refresh() {
        loadedMonths.clear()
        loadOverview()
    }

    override fun onCreate() {
        super.onCreate()
        loadOverview()
        // Clearing the date and calendar selection first keeps a date from the previous month from
        // staying selected.
        viewModel.onMonthChanged = {
            viewModel.selectedDate = null
            viewModel.calendarState.selectionState.selection = emptyList()
            loadOverview()
        }
        viewModel.onDateSelected = { date ->
            viewModel.selectedDate = date
        }
        viewModel.onEventClick = {
            navigator?.push(
                EventDetailScreen(
                    item = it
                )
            )
        }
        // Listen for calendar item updates
        val listeners = EventBus.listeners
        val list = EventBus.listeners[CalendarItem::class] ?: ArrayList()
        // The cast makes the typed handler fit the list's element type; onDestroy removes this
        // same bound reference.
        @Suppress("UNCHECKED_CAST")
        list.add(::onCalendarItemsUpdated as (List<Any>) -> Unit)
        listeners[CalendarItem::class] = list
        // Refresh whenever a calendar change event is published
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<CalendarChangedEvent>().collectLatest {
                // collectLatest cancels the previous block when a new event arrives, and this
                // check stops early once the lifecycle scope is cancelled.
                currentCoroutineContext().ensureActive()
                refresh()
            }
        }
    }
}
