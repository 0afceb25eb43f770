/*
 * Renders the My events page for a BelraRexEventsScreen and reads all of its state from that page
 * object. Content first draws any visible alert. It then chooses between the event list view and a
 * login prompt, based on page.isLoading2. The prompt's button calls page.openLogin, so the screen
 * handles login and this view does not.
 */
package app.belrarex.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.belrarex.registration.BelraRexEventListView
import app.main.R
import app.screens.base.CheckInPageContent
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.compose.extensions.footerButton
import ui.theme.AppTheme

/**
 * View for the "My events" page in the Intro week program screen.
 * Displays either the event list or a not-logged-in prompt.
 */
class BelraRexProgramMyEventsPageView(
    private val page: BelraRexEventsScreen,
) : CheckInPageContent {

    /**
     * Shows the dialog only when the page reports an alert and its current state is non-null and
     * visible. Otherwise it draws nothing.
     */
    @Composable
    private fun HandleAlert() {
        if (page.hasAlert()) {
            val alertDialogState = page.alertDialogState.value
            if (alertDialogState != null && alertDialogState.isVisible) {
                page.alertDialogState.value?.let { state ->
                    alertFromHandler(state)
                }
            }
        }
    }

    @Composable
    override fun Content() {
        // Runs before the branch, so an alert can appear over either the event list or the login
        // prompt.
        HandleAlert()
        // When isLoading2 is true, the event list is shown. When it is false, the login prompt is
        // shown instead.
        if (page.isLoading2) {
            BelraRexEventListView(page = page)
        } else {
            NotLoggedInView()
        }
    }

    /**
     * A full-screen column with a padded text block on top and a footer login button below it.
     */
    @Composable
    fun NotLoggedInView() {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(AppTheme.colors.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) lets this block take all the height the button leaves, which pushes the
            // button to the bottom of the screen.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(
                            horizontal = AppDimens.paddingHorizontal,
                            vertical = AppDimens.paddingVertical,
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.my_events_not_logged_in_title),
                    modifier = Modifier.fillMaxWidth(),
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.title,
                )
                // A fixed 10 dp gap between the title and the message.
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.my_events_not_logged_in_message),
                    modifier = Modifier.fillMaxWidth(),
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body,
                )
            }
            // A tap is passed on to page.openLogin, because this view holds no login logic of its
            // own.
            ZMButton(
                onClick = { page.openLogin() },
                modifier = Modifier.footerButton(),
            ) {
                Text(stringResource(R.string.my_events_log_in))
            }
        }
    }
}
