package calendar.events

import androidx.compose.runtime.Composable
import app.ui.compose.alertFromHandler
import app.screens.base.CheckInPageContent
import app.calendar2.CalendarItem
import calendar.list.CalendarEventsList

open class CalendarEventsView(private val page: CalendarEventsPage) : CheckInPageContent {
    private val itemState = page.itemState
    /**
     * This is a no-op until the page assigns its click handler.
     */
    internal var onItemClick: (CalendarItem) -> Unit = ::ignoreItemClick

    @Composable
    override fun content() {
        handleAlert()
        CalendarEventsList(
            items = itemState,
            enabled = isEnabled,
            onItemClicked = onItemClick
        )
    }

    @Composable
    private fun handleAlert() {
        // The alert is drawn only while the page is loading and the alert is visible.
        if (page.isLoading && itemState.alert?.isVisible == true) {
            itemState.alert?.let { alertFromHandler(alertDialog = it) }
        }
    }

    private fun ignoreItemClick(item: CalendarItem) {}

    open val isEnabled: Boolean = true
}
