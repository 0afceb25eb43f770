/*
 * Wraps the library's SelectableCalendar with this app's day cells and month header. Each cell
 * decides from the shown month and the inclusive range [minDateTime, maxDateTime] whether it can
 * be tapped. A tap sends the date first to the calendar's selection state and then to the caller.
 * The header arrows move monthState.currentMonth one month at a time and turn off at the months of
 * the two bounds, so paging stays within them.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.compose.extensions.capitalizeFirst
import io.github.boguszpawlowski.composecalendar.CalendarState
import io.github.boguszpawlowski.composecalendar.SelectableCalendar
import io.github.boguszpawlowski.composecalendar.selection.DynamicSelectionState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import ui.theme.AppTheme

/**
 * A month calendar that pages between the months of [minDateTime] and [maxDateTime]. Each day of
 * that range can be tapped: it is selected in [calendarState] and passed to [onDayClicked]. Under
 * each day number a dot shows the day's [colorOf].
 */
@Composable
fun selectableCalendar(
    modifier: Modifier = Modifier,
    calendarState: CalendarState<DynamicSelectionState>,
    minDateTime: LocalDate,
    maxDateTime: LocalDate,
    colorOf: @Composable (LocalDate) -> Color,
    onDayClicked: (LocalDate) -> Unit,
    isRefreshing: Boolean = false,
    showAdjacentMonths: Boolean = false,
) {
    // A day is enabled only when it belongs to the shown month and lies between the bounds, with
    // both ends included. With minDateTime on the 10th, days 1 to 9 of that month are drawn at 0.3
    // alpha and ignore taps. Adjacent-month days shown through showAdjacentMonths are always
    // disabled.
    SelectableCalendar(
        modifier = modifier.padding(bottom = 10.dp),
        showAdjacentMonths = showAdjacentMonths,
        calendarState = calendarState,
        dayContent = { day ->
            val enabled = day.isFromCurrentMonth && day.date >= minDateTime && day.date <= maxDateTime
            val selected = day.selectionState.isDateSelected(day.date)
            Column(
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(2.dp)
                    .background(if (selected) AppTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent, CircleShape)
                    .clickable(enabled = enabled) {
                        // The selection state gets the date before the callback runs. For a
                        // disabled day neither happens, because clickable is turned off.
                        day.selectionState.onDateSelected(day.date)
                        onDayClicked(day.date)
                    }
                    .alpha(if (enabled) 1f else 0.3f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A selected day takes the primary colour, and today's number is bold whether or
                // not it is selected.
                Text(
                    text = day.date.dayOfMonth.toString(),
                    color = if (selected) AppTheme.colors.primary else AppTheme.colors.text,
                    style = if (day.isCurrentDay) AppTheme.typography.bodyBold else AppTheme.typography.body,
                )
                // colorOf is called for every cell, disabled ones included; a transparent result
                // keeps the 2dp gap and the 5dp slot but shows no dot.
                Box(Modifier.padding(top = 2.dp).size(5.dp).background(colorOf(day.date), CircleShape))
            }
        },
        monthHeader = { monthState ->
            val month = monthState.currentMonth
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The comparison is on YearMonth, so the day of minDateTime does not matter: with
                // the bound in March, the arrow works on April and is disabled on March.
                IconButton(onClick = { monthState.currentMonth = month.minusMonths(1) }, enabled = month > YearMonth.from(minDateTime)) {
                    SelectableCalendarLambdas.graphicsLayerLambda()
                }
                Text(
                    text = month.month.getDisplayName(TextStyle.FULL, Locale.getDefault()).capitalizeFirst() + " " + month.year,
                    modifier = Modifier.weight(1f),
                    style = AppTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                // The spinner sits between the title and the next arrow only while isRefreshing is
                // true.
                if (isRefreshing) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = AppTheme.colors.primary, strokeWidth = 2.dp)
                }
                // Mirrors the previous arrow: it is enabled only while the shown month is before
                // the month of maxDateTime.
                IconButton(onClick = { monthState.currentMonth = month.plusMonths(1) }, enabled = month < YearMonth.from(maxDateTime)) {
                    SelectableCalendarLambdas.calendarIconLambda()
                }
            }
        },
        weekHeader = SelectableCalendarLambdas.calendarWrapperLambda,
        monthContainer = SelectableCalendarLambdas.calendarItemsLambda,
    )
}

/** The week header: the short names of [daysOfWeek], one per column. */
@Composable
fun SelectableCalendarItems(daysOfWeek: List<DayOfWeek>) {
    // Uses the same 10dp horizontal inset that SelectableCalendarContent hands to its content.
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp)) {
        // Each name gets equal weight, so the columns follow the order of daysOfWeek as given.
        daysOfWeek.forEach {
            Text(
                text = it.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.subtitle,
                style = AppTheme.typography.caption,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** The container of the month's rows, inset from the screen edges. */
@Composable
fun SelectableCalendarContent(content: @Composable (PaddingValues) -> Unit) {
    Box(Modifier.fillMaxWidth()) {
        // The inset is passed on as PaddingValues rather than applied to the Box, so the content
        // decides where it goes.
        content(PaddingValues(horizontal = 10.dp))
    }
}
