/*
 * Renders the all-events page from the presenter's state. Content draws the store's alert, then
 * the filter bottom sheet bound to page.filters, then the event list, in that order.
 */
package app.belrarex.events

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.belrarex.registration.BelraRexEventListView
import app.main.StringIds
import app.screens.base.CheckInPageContent
import app.ui.compose.alertFromHandler

class BelraRexProgramAllEventsPageView(private val page: BelraRexProgramAllEventsPage) : CheckInPageContent {
    @Composable
    private fun HandleAlert() {

        // The dialog is drawn only while the page is active and the dialog reports isVisible as
        // true. A null dialog draws nothing.
        if (page.active) {
            if (page.itemStore.dialog?.isVisible == true) {
                page.itemStore.dialog?.let { alertFromHandler(it) }
            }
        }

    }

        @Composable
        private fun FilterBottomSheet() {
            app.ui.compose.FilterBottomSheet(
                page.filters,
                title = stringResource(StringIds.filterTitle),
                buttonText = stringResource(StringIds.filterApplyText),
                allText = stringResource(StringIds.filterNoFiltersText),
            )
        }

        @Composable
        override fun Content() {

            HandleAlert()
            FilterBottomSheet()

            BelraRexEventListView(page)
        }
    }
