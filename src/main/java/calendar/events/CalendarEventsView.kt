/*
 * Draws the page's sectioned list from the page's itemState and shows any pending alert from it.
 * Clicks go to onItemClick, which ignores them until the page replaces it in onCreate.
 */
package calendar.events

import androidx.compose.runtime.Composable
import app.ui.compose.alertFromHandler
import app.screens.base.CheckInPageContent
import app.calendar2.CalendarItem
import calendar.list.CalendarEventsList

open class CalendarEventsView(private val page: CalendarEventsPage) : CheckInPageContent {
    private val itemState = page.itemState
    internal var onItemClick: (CalendarItem) -> Unit = ::ignoreItemClick

    @Composable
    override fun Content() {
        handleAlert()
        CalendarEventsList(
            viewModel = itemState,
            highlight = isEnabled,
            onItemClicked = { onItemClick(it as CalendarItem) }
        )
    }

    @Composable
    private fun handleAlert() {
        // The alert is drawn only while the page is the active tab and the alert is visible.
        if (page.active && itemState.dialog?.isVisible == true) {
            itemState.dialog?.let { alertFromHandler(it) }
        }
    }

    private fun ignoreItemClick(item: CalendarItem) {}

    /**
     * Passed to the list as its highlight flag; subclasses may override it.
     */
    open val isEnabled: Boolean = true
}
