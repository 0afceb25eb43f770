/*
 * Draws the events tab as a full-size box holding the event list and, for users whose house can
 * add events, a floating button. When the button shows, the list gets extra bottom padding so it
 * can scroll clear of the button. A tap calls onRetry, which the page replaces in onCreate. Alerts
 * come from the page's listState, and the filter sheet works on the page's filterModel.
 */
package app.normezo.events

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.events.views.NormezoEventListView
import app.normezo.NormezoSession
import app.main.StringIds
import app.screens.base.CheckInPageContent
import app.ui.compose.FilterBottomSheet
import app.ui.compose.alertFromHandler

class AllEventsTabPageView(private val page: AllEventsTabPage) : CheckInPageContent {

    /**
     * It does nothing until the page assigns a handler.
     */
    var onRetry = { }

    @Composable
    override fun Content() {

        Box(modifier = Modifier.fillMaxSize()) {
            val user = NormezoSession.getUserStatus()
            // A missing user or house counts as not allowed, so the button stays hidden.
            val showAddButton = user?.house?.canAddEvents ?: false
            NormezoEventListView(
                page,
                extraBottomPadding = if (showAddButton) 60.dp + AppDimens.verticalSpacing else 0.dp
            )

            if (showAddButton) {
                FloatingActionButton(
                    onClick = { onRetry() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(AppDimens.horizontalSpacing(), AppDimens.verticalSpacing())
                ) {
                }
            }
        }

        // Both are composed after the Box rather than inside it.
        showAlerts()
        showFilterSheet()
    }

    @Composable
    private fun showFilterSheet() {
        // Choices made here change the same filterModel whose callback reloads the page's events.
        FilterBottomSheet(
            page.filterModel,
            title = stringResource(StringIds.filterSheetTitle),
            buttonText = stringResource(StringIds.filterSheetButton),
            allText = stringResource(StringIds.filterSheetAll))
    }

    @Composable
    private fun showAlerts() {

        // An alert appears only while listState holds a visible dialog.
        page.listState.dialog?.takeIf { it.isVisible }?.let {
            alertFromHandler(it)
        }
    }
}
