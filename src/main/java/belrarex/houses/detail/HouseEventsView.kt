/*
 * Compose content of the events page. It shows the event list for the presenter, the item store's
 * alert while the presenter is active, and a floating edit button that opens the house edit
 * screen. isLoading is Compose state, so changing it recomposes the button and the list's extra
 * bottom padding together.
 */
package belrarex.houses.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.belrarex.registration.BelraRexEventListView
import app.screens.base.CheckInPageContent
import app.ui.compose.alertFromHandler

class HouseEventsView(private val presenter: HouseEventsPage) : CheckInPageContent {

    @Composable
    private fun HandleAlert() {
        // While the presenter is inactive, no alert is drawn, even if the store holds a visible
        // one.
        if (presenter.active) {
            val alert = presenter.itemStore.dialog
            if (alert != null && alert.isVisible) {
                // Only a dialog whose isVisible is true reaches alertFromHandler.
                presenter.itemStore.dialog?.let { alertFromHandler(it) }
            }
        }
    }

    @Composable
    override fun Content() {
        HandleAlert()
        Box(modifier = Modifier.fillMaxSize()) {
            // Leave room below the list for the floating button
            BelraRexEventListView(
                page = presenter,
                extraBottomPadding = if (presenter.isLoading) 60.dp + AppDimens.end else 0.dp
            )
            // The edit button exists only while isLoading is true, which onCreate sets from
            // house.canEdit.
            if (presenter.isLoading) {
                // Placed at the bottom end, above the navigation bar, with the app's bottom and
                // end spacing.
                FloatingActionButton(
                    onClick = { presenter.navigateToHouse() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .navigationBarsPadding()
                        .padding(AppDimens.bottom, AppDimens.end)
                ) {
                    // A null contentDescription gives the icon no spoken label.
                    Icon(Icons.Filled.Edit, contentDescription = null)
                }
            }
        }
    }
}
