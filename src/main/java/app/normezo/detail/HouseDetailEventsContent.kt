/*
 * Renders the events tab of a house detail page. It raises the page's alert dialog when needed,
 * then fills the screen with the event list and, when the page allows it, a floating add button at
 * the bottom end that opens event creation for the house. The bottom inset of the navigation bar
 * is written into shared state by the modifier chain, and both the list and the button read it.
 */
package app.normezo.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.compose.extensions.paddingBottomInsetsComparedToWindow
import app.core.AppDimens
import app.core.AlertDialog
import app.events.views.NormezoEventListView
import app.screens.base.CheckInPageContent
import app.ui.compose.alertFromHandler

class HouseDetailEventsContent(
    private val page: HouseDetailPage
) : CheckInPageContent {
    /**
     * paddingBottomInsetsComparedToWindow writes the navigation bar inset into this state, and both the list and
     * the button read it.
     */
    private val paddingState = mutableStateOf(0.dp)
    /**
     * Because contentPadding delegates to the state, Content recomposes whenever the inset written
     * by the modifier changes.
     */
    private val contentPadding by paddingState

    @Composable
    private fun handleAlert() {
        // An inactive page never shows its dialog, even if its list state holds a visible one.
        if (page.active) {
            val alertHandler = page.listState.dialog
            if (alertHandler != null && alertHandler.isVisible) {
                page.listState.dialog?.let { alertFromHandler(it) }
            }
        }
    }

    @Composable
    override fun Content() {
        handleAlert()

        val columnModifier = Modifier
            .fillMaxSize()
            .paddingBottomInsetsComparedToWindow(WindowInsets.navigationBars, paddingState)

        Box(modifier = columnModifier) {
            // Leave room below the list for the floating action button while it is shown.
            NormezoEventListView(
                page,
                contentPadding + (if (page.isAddButtonVisible()) 60.dp + AppDimens.verticalPadding else 0.dp)
            )

            // This is the same condition that adds the list's extra bottom padding, so space is
            // reserved only while the button exists. For example, with a 24dp inset and 16dp
            // vertical padding, the list gets 24 + 60 + 16 = 100dp of bottom padding, and 24dp
            // without the button.
            if (page.isAddButtonVisible()) {
                FloatingActionButton(
                    onClick = { page.navigateToHouse() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(bottom = contentPadding)
                        .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding)
                ) {
                    // With a null contentDescription, the icon gets no spoken label.
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
        }
    }
}
