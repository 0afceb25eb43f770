// Stand-in for composecalendar 1.x (io.github.boguszpawlowski.composecalendar), which the registry doesn't serve: one day cell's state.
package io.github.boguszpawlowski.composecalendar.day

import io.github.boguszpawlowski.composecalendar.selection.SelectionState
import java.time.LocalDate

class DayState<T : SelectionState>(
    val date: LocalDate,
    val isCurrentDay: Boolean,
    val isFromCurrentMonth: Boolean,
    val selectionState: T,
)
