/*
 * Shows a month calendar above a scrollable list of the items for one chosen day, built with
 * Compose. Data comes in through state the host sets: eventsByDate gives each day's dot color and
 * items, selectedDate picks which day's items are listed, and isLoading and dialogContent drive
 * the overlays. User actions go out through three callbacks that do nothing until the host
 * replaces them: day taps reach onDateSelected, list taps reach onEventClick, and a change of
 * visible month reaches onMonthChanged.
 */
package braroren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.calendar2.CalendarItem
import app.compose.extensions.drawColoredShadow
import app.core.AlertDialog
import app.core.AppDimens
import app.main.StringIds
import app.screens.base.CheckInPageContent
import app.ui.compose.DefaultListCell
import app.ui.compose.EmptyText
import app.ui.compose.ListCellWithDivider
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.selectableCalendar
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import calendar.list.CalendarListItemCellTitleAndSubtitle
import ui.theme.AppTheme
import io.github.boguszpawlowski.composecalendar.CalendarState
import io.github.boguszpawlowski.composecalendar.selection.DynamicSelectionState
import io.github.boguszpawlowski.composecalendar.selection.SelectionMode
import io.github.boguszpawlowski.composecalendar.header.MonthState
import java.time.LocalDate
import java.time.YearMonth
import app.ui.compose.AnimatedLoaderOverlay

/**
 * List/calendar view for restaurant reservations.
 */
class BraroRenScreenEventsPageView : CheckInPageContent {
    private val today = LocalDate.now()
    /**
     * Last day of the month one year ahead, so if today is the 15th, the range ends on the final
     * day of the same month next year.
     */
    private val calendarEndDate = YearMonth.from(today.plusYears(1)).atEndOfMonth()
    private val calendarFirstMonth = YearMonth.from(today)
    private val calendarLastMonth = YearMonth.from(calendarEndDate)
    /**
     * Opens on the current month, limits paging to the range above, and allows a single selected
     * day, with none selected at first.
     */
    val calendarState: CalendarState<DynamicSelectionState> = CalendarState(
        MonthState(calendarFirstMonth, calendarFirstMonth, calendarLastMonth),
        DynamicSelectionState(selection = emptyList(), selectionMode = SelectionMode.Single)
    )

    /**
     * Last month passed to onMonthChanged; plain field rather than state, and null at first so the
     * first composition always reports the opening month.
     */
    private var selectedMonth: YearMonth? = null
    val eventsByDate: SnapshotStateMap<LocalDate, BraroRenDay> = mutableStateMapOf()
    var selectedDate: LocalDate? by mutableStateOf(null)
    /**
     * Recomputed whenever selectedDate or the contents of eventsByDate change, since both are
     * snapshot state; empty when no date is selected or the date has no entry.
     */
    val events: List<CalendarItem> by derivedStateOf { eventsForSelectedDate() }
    /**
     * Defaults ignore their argument, so callbacks are optional for the host.
     */
    var onDateSelected: (LocalDate) -> Unit = ::ignoreDateSelection
    var onMonthChanged: (YearMonth) -> Unit = ::ignoreMonthChange
    var onEventClick: (CalendarItem) -> Unit = ::ignoreEventClick
    var isLoading: Boolean by mutableStateOf(false)
    var expanded: Boolean by mutableStateOf(false)
    var dialogContent: AlertDialog? by mutableStateOf(null)

    private fun ignoreDateSelection(date: LocalDate) = Unit

    private fun ignoreMonthChange(month: YearMonth) = Unit

    private fun ignoreEventClick(event: CalendarItem) = Unit

    private fun eventsForSelectedDate(): List<CalendarItem> {
        val date = selectedDate ?: return emptyList()
        return eventsByDate[date]?.events.orEmpty()
    }

    /**
     * Only forwards the tap; the list changes only once the host sets selectedDate.
     */
    private fun forwardDateSelection(date: LocalDate) {
        onDateSelected(date)
    }

    @Composable
    private fun bottomList(modifier: Modifier = Modifier) {
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (events.isNotEmpty()) {
                Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    events.forEach { event -> eventListCell(event = event) }
                }
            } else {
                EmptyText(
                    modifier = Modifier,
                    text = stringResource(if (selectedDate == null) StringIds.selectDateHint else StringIds.noEventsOnDate)
                )
            }
        }
    }

    @Composable
    private fun topCalendar(modifier: Modifier = Modifier) {
        selectableCalendar(
            modifier = modifier,
            calendarState = calendarState,
            minDateTime = today,
            maxDateTime = calendarEndDate,
            colorOf = { date ->
                val day = remember(eventsByDate.toList(), date) { eventsByDate[date] }
                day?.availability?.dotColor() ?: AppTheme.colors.calendarGray
            },
            onDayClicked = ::forwardDateSelection,
            showAdjacentMonths = expanded,
        )
    }

    @Composable
    fun eventListCell(modifier: Modifier = Modifier, event: CalendarItem) {
        ListCellWithDivider(
            modifier = modifier,
            showTopShadow = event == events.first(),
            showBottomShadow = event == events.last(),
        ) {
            DefaultListCell(
                onClick = { onEventClick(event) },
                trailing = null,
                leading = null, middleContent = {
                    CalendarListItemCellTitleAndSubtitle(
                        modifier = Modifier.weight(1f).padding(vertical = AppDimens.cellSpacing / 2),
                        calendarItem = event,
                    )
                },
            )
        }
    }

    @Composable
    override fun Content() {
        // Restarts whenever the visible month changes, for example after paging the calendar.
        LaunchedEffect(calendarState.monthState.currentMonth) {
            // Only report a month change when the visible month actually differs.
            if (calendarState.monthState.currentMonth == selectedMonth) return@LaunchedEffect
            onMonthChanged(calendarState.monthState.currentMonth)
            // Recorded after the callback so the same month is not reported twice when the effect
            // reruns.
            selectedMonth = calendarState.monthState.currentMonth
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            topCalendar(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawColoredShadow(alpha = 0.1f, offsetY = 2.dp, borderRadius = 12.dp)
                    .background(AppTheme.colors.surface)
                    .zIndex(1f)
            )
            bottomList(modifier = Modifier.fillMaxWidth().weight(1f))
        }
        // Drawn while isLoading is true.
        AnimatedLoaderOverlay(isLoading)
        // A dialog is shown only when one is set and reports itself visible.
        dialogContent?.let { currentDialog -> if (currentDialog.isVisible()) alertFromHandler(currentDialog) }
    }
}
