// Stand-in for composecalendar 1.x (io.github.boguszpawlowski.composecalendar), which the registry doesn't serve: day selection.
package io.github.boguszpawlowski.composecalendar.selection

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

interface SelectionState {
    fun isDateSelected(date: LocalDate): Boolean
    fun onDateSelected(date: LocalDate)
}

enum class SelectionMode { None, Single, Multiple, Period }

/** The selected days; a tap selects or clears a day as [selectionMode] says. */
class DynamicSelectionState(selection: List<LocalDate>, selectionMode: SelectionMode) : SelectionState {
    var selection: List<LocalDate> by mutableStateOf(selection)
    var selectionMode: SelectionMode by mutableStateOf(selectionMode)

    override fun isDateSelected(date: LocalDate): Boolean = when (selectionMode) {
        SelectionMode.Period -> selection.size == 2 && date >= selection[0] && date <= selection[1] || date in selection
        else -> date in selection
    }

    override fun onDateSelected(date: LocalDate) {
        selection = when (selectionMode) {
            SelectionMode.None -> selection
            SelectionMode.Single -> if (selection.firstOrNull() == date) emptyList() else listOf(date)
            SelectionMode.Multiple -> if (date in selection) selection - date else selection + date
            SelectionMode.Period -> {
                val start = selection.firstOrNull()
                // This stub keeps a period as only its first and last day, and tapping the start
                // again makes the pair [start, start]; composecalendar stores every date from
                // start through the tapped day, and tapping the start again clears the selection.
                if (start == null || selection.size == 2 || date < start) listOf(date) else listOf(start, date)
            }
        }
    }
}
