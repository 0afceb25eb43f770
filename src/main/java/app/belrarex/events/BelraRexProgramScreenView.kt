package app.belrarex.events

import android.content.Context
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.main.R
import app.main.ZMTopAppBarAndStatusBar
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.backButton
import app.ui.compose.filterTopBarIconButton
import app.ui.compose.belraRexUserButton

/**
 * View for the intro week program screen.
 * Its top bar shows a back button, a filter button when the all-events page
 * has filters, and a user button.
 */
class BelraRexProgramScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val allEventsPage: BelraRexProgramAllEventsPage,
) : BaseTabbedScreenView(context, lifecycleOwner, 0) {

    /** Called when the back arrow in the top bar is tapped. */
    var onBackButtonClicked: () -> Unit = {}

    /** Called when the user button in the top bar is tapped. */
    var onUserButtonClicked: () -> Unit = {}

    @Composable
    override fun TopBar() {
        ZMTopAppBarAndStatusBar(
            titleContent = {
                Text(text = stringResource(R.string.intro_week_program_title))
            },
            navigationIcon = {
                backButton {
                    // The property is read at tap time, so a handler assigned after composition is
                    // still called.
                    onBackButtonClicked()
                }
            },
            actions = {
                if (allEventsPage.hasFilters()) {
                    // The filter button appears only when the all-events page has filters.
                    filterTopBarIconButton(allEventsPage.getFilters())
                }
                belraRexUserButton(onClick = { onUserButtonClicked() })
            },
            showDivider = false,
        )

    }

}
