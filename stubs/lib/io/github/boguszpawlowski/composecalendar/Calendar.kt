// Stand-in for composecalendar 1.x (io.github.boguszpawlowski.composecalendar), which the registry doesn't serve: the month grid.
package io.github.boguszpawlowski.composecalendar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import io.github.boguszpawlowski.composecalendar.day.DayState
import io.github.boguszpawlowski.composecalendar.header.MonthState
import io.github.boguszpawlowski.composecalendar.selection.DynamicSelectionState
import io.github.boguszpawlowski.composecalendar.selection.SelectionState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

@Stable
class CalendarState<T : SelectionState>(val monthState: MonthState, val selectionState: T)

/**
 * Draws [CalendarState.monthState]'s current month: the header, the week days from
 * [firstDayOfWeek] and one [dayContent] per day in rows of seven; days of the neighbouring months
 * fill the first and last rows when [showAdjacentMonths] is on and stay empty otherwise.
 */
@Composable
fun SelectableCalendar(
    modifier: Modifier = Modifier,
    firstDayOfWeek: DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
    today: LocalDate = LocalDate.now(),
    showAdjacentMonths: Boolean = true,
    calendarState: CalendarState<DynamicSelectionState>,
    dayContent: @Composable BoxScope.(DayState<DynamicSelectionState>) -> Unit,
    monthHeader: @Composable ColumnScope.(MonthState) -> Unit,
    weekHeader: @Composable BoxScope.(List<DayOfWeek>) -> Unit,
    monthContainer: @Composable (content: @Composable (PaddingValues) -> Unit) -> Unit,
) {
    val month = calendarState.monthState.currentMonth
    val daysOfWeek = (0L until 7L).map { firstDayOfWeek.plus(it) }
    val firstShown = month.atDay(1).let { it.minusDays(((it.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong()) }
    val weeks = generateSequence(firstShown) { it.plusWeeks(1) }.takeWhile { it <= month.atEndOfMonth() }.toList()
    Column(modifier) {
        monthHeader(calendarState.monthState)
        Box(Modifier.fillMaxWidth()) { weekHeader(daysOfWeek) }
        monthContainer { padding ->
            Column(Modifier.padding(padding)) {
                weeks.forEach { weekStart ->
                    Row(Modifier.fillMaxWidth()) {
                        (0L until 7L).map { weekStart.plusDays(it) }.forEach { date ->
                            val inMonth = date.month == month.month
                            Box(Modifier.weight(1f)) {
                                if (inMonth || showAdjacentMonths) {
                                    dayContent(DayState(date, date == today, inMonth, calendarState.selectionState))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
