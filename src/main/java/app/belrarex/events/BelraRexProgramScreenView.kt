package app.belrarex.events

import android.content.Context
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.main.R
import app.ui.compose.topAppBarAndStatusBar
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.backButton
import app.ui.compose.FilterTopBarIconButton
import app.ui.compose.NavigationBelraRexUserButtonIfApplicable
import app.ui.compose.ZMTopAppBarAndStatusBar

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
    override fun renderBody() {
        ZMTopAppBarAndStatusBar(
            title = {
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
                if (allEventsPage.active) {
                    // The filter button appears only while the all-events page is shown.
                    FilterTopBarIconButton(allEventsPage.filters)
                }
                NavigationBelraRexUserButtonIfApplicable(onClick = { onUserButtonClicked() })
            },
        )

    }

}
