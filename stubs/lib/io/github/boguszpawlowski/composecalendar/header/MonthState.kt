// Stand-in for composecalendar 1.x (io.github.boguszpawlowski.composecalendar), which the registry doesn't serve: the month shown.
package io.github.boguszpawlowski.composecalendar.header

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.YearMonth

/** The month a calendar shows, kept between [minMonth] and [maxMonth]. */
interface MonthState {
    var currentMonth: YearMonth
    val minMonth: YearMonth
    val maxMonth: YearMonth
}

fun MonthState(initialMonth: YearMonth, minMonth: YearMonth, maxMonth: YearMonth): MonthState =
    MonthStateImpl(initialMonth, minMonth, maxMonth)

private class MonthStateImpl(
    initialMonth: YearMonth,
    override val minMonth: YearMonth,
    override val maxMonth: YearMonth,
) : MonthState {
    private var month by mutableStateOf(initialMonth)

    override var currentMonth: YearMonth
        get() = month
        set(value) {
            month = if (value < minMonth) minMonth else if (value > maxMonth) maxMonth else value
        }
}
