package app.calendar

import java.time.DayOfWeek
import java.time.LocalDate

/** Returns a new list built from this collection and [date]; the operation depends on whether [date] is already contained. */
fun Collection<LocalDate>.includeDate(date: LocalDate): List<LocalDate> {
    return if (date in this) this - date else this + date
}

/**
 * Number of days from [other] forward to [this].
 * e.g. `DayOfWeek.FRIDAY.weekdayDistance(DayOfWeek.MONDAY)` == 4
 */
fun DayOfWeek.weekdayDistance(other: DayOfWeek): Int {
    // Adding 7 keeps the left operand non-negative, so the result is always 0..6. For example,
    // MONDAY.weekdayDistance(FRIDAY) is (1 - 5 + 7) % 7 = 3.
    return (value - other.value + 7) % 7
}
