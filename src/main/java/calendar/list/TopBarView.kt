/*
 * Top app bar for a tabbed screen, drawn with Compose. Title, back-button and search flags are
 * Compose state, so setting them recomposes the bar. The click callbacks are plain properties that
 * are read only when a click happens. renderBody picks the navigation icon in a fixed order: the
 * back button first, then a notifications button when notifications are enabled, otherwise none.
 */
package calendar.list

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.OnLocalLifecycleEvent
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationManagerButtonIfNeeded
import app.ui.compose.NavigationSearchButton
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.ZMTopAppBarAndStatusBar

class TopBarView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    id: Int,
) : BaseTabbedScreenView(context, lifecycleOwner, id) {
    var title: String by mutableStateOf("")
    var showBackButton: Boolean by mutableStateOf(false)
    var showSearchAction: Boolean by mutableStateOf(false)
    /**
     * These are not state, so replacing a callback causes no recomposition; each click lambda
     * reads the property at the moment of the click.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onNotificationsActionClicked: () -> Unit = {}
    var onSearchActionClicked: () -> Unit = {}
    var onManagerActionClicked: () -> Unit = {}

    @Composable
    override fun renderBody() {
        // Remembered so that the flag survives recomposition; the lifecycle handler below
        // refreshes it.
        val logonRequired = remember { mutableStateOf(AppConfig.isNotificationsEnabled()) }
        OnLocalLifecycleEvent { _, event ->
            // Re-read the value each time the screen starts
            if (event == Lifecycle.Event.ON_START) {
                logonRequired.value = AppConfig.isNotificationsEnabled()
            }
        }
        val isLogonRequired = logonRequired.value

        val titleContent: @Composable () -> Unit = {
            Text(title)
        }
        // The back button wins over notifications: with showBackButton true and notifications
        // enabled, only the back button appears.
        val navigationIcon: (@Composable () -> Unit)? = if (showBackButton) {
            {
                NavigationBackButton(onClick = {
                    onBackButtonClicked()
                })
            }
        } else if (isLogonRequired) {
            {
                TopAppBarNotificationsButton(onClick = { onNotificationsActionClicked() })
            }
        } else {
            // A null icon leaves the navigation slot of the bar empty.
            null
        }
        val actions: @Composable RowScope.() -> Unit = {
            if (showSearchAction) {
                // Both action buttons are shown only while showSearchAction is true.
                NavigationManagerButtonIfNeeded(onClick = { onManagerActionClicked() })
                NavigationSearchButton(onClick = { onSearchActionClicked() })
            }
        }

        ZMTopAppBarAndStatusBar(
            title = titleContent,
            navigationIcon = navigationIcon,
            actions = actions,
            statusBarVisible = !showTabBar,
        )
    }
}
