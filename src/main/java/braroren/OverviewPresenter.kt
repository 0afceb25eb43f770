package braroren

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.calendar2.CalendarChangedEvent
import app.calendar2.CalendarItem
import app.core.EventBus
import app.core.EventBus2
import app.core.AlertDialog
import app.calendar.events.CalendarSettings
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
        ReservationScreenEventsPageView()
    }

    /**
     * Months already fetched; loadOverview returns early for these, so clearing the set is what
     * forces a reload.
     */
    private val loadedMonths = mutableSetOf<YearMonth>()
    private var request: NetworkRequest? = null


    private fun loadOverview() {
        val month = viewModel.calendarState.visibleMonth.yearMonth
        if (month in loadedMonths) return
        // Cancels any earlier pending request before starting one for the visible month.
        request?.cancel()
        viewModel.isLoading = true
        // Asks for the month by its first day in yyyy-MM-dd form; the month is marked loaded only
        // on success, so a failure retries through the dialog.
        request = PagedListRequest2(
            route = "braroren/overview",
            args = mapOf("dateForMonth" to month.atDay(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))),
            parseFunction = BraroRenDay.Companion::parse,
            onFinish = { _, days ->
                viewModel.isLoading = false
                viewModel.days.putAll(days.associateBy { it.date })
                loadedMonths.add(month)
            },
            onFailure = { _, _ ->
                viewModel.isLoading = false
                viewModel.dialogContent = AlertDialog.retryCancelDialog { loadOverview() }
            }
        )
    }

    private fun onCalendarItemsUpdated(list: List<CalendarItem>) {
        // Forces every month to be fetched again.
        loadedMonths.clear()
        refresh()
    }

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.overviewTabTitle)

    override fun onPause() {
        super.onPause()
        // Stop listening for calendar item updates
        val listener = ::onCalendarItemsUpdated
        val listeners = EventBus.listeners
        val list = EventBus.listeners[CalendarItem::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        (list as MutableCollection<Any>).remove(listener)
        listeners[CalendarItem::class] = list
    }

    override fun getViewModel() = viewModel

    override fun onClose() {
        loadedMonths.clear()
        loadOverview()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadOverview()
        // Changing month clears the selected date and the calendar source's items before loading
        // the new month.
        viewModel.onMonthSelected = {
            viewModel.selectedDate = null
            (viewModel.calendarState.source as CalendarSettings).set(emptyList())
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
        @Suppress("UNCHECKED_CAST")
        list.add(::onCalendarItemsUpdated as (Any) -> Unit)
        listeners[CalendarItem::class] = list
        // Refresh whenever a calendar change event is published
        lifecycleOwner.lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<CalendarChangedEvent>().collectLatest {
                // collectLatest cancels a running block when a newer event arrives; this check
                // stops a cancelled block before refresh.
                currentCoroutineContext().ensureActive()
                refresh()
            }
        }
    }
}
