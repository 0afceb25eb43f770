/*
 * Draws the event list for a NormezoMyEventsPage and, after it, an alert built from the page's
 * list-state dialog whenever that dialog reports itself visible.
 */
package normezo.myevents

import androidx.compose.runtime.Composable
import app.events.views.NormezoEventListView
import app.screens.base.CheckInPageContent
import app.ui.compose.alertFromHandler

class MyEventsTabContent(private val page: NormezoMyEventsPage) : CheckInPageContent {

    @Composable
    override fun Content() {
        // The list view is given an empty trailing lambda.
        NormezoEventListView(page) { }
        handleAlert()
    }

    @Composable
    private fun handleAlert() {
        // Shown only while visible; a null dialog shows nothing.
        if (page.listState.dialog?.isVisible == true)
            page.listState.dialog?.let {
                alertFromHandler(dialog = it)
            }
    }
}
