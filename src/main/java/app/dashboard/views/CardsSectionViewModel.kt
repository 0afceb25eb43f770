/*
 * Holds Compose snapshot state for CalendarItem cards: changes to the list or either flag
 * recompose readers, and both callbacks default to no-ops.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.calendar2.CalendarItem

class CardsSectionViewModel {
    val scope = mutableStateListOf<CalendarItem>()
    var loading by mutableStateOf(false)
    var visible by mutableStateOf(false)
    var onRefresh: () -> Unit = {}
    var onAction: (CalendarItem) -> Unit = {}
}
