/*
 * Provides the Compose text labels for the view-details and unregister buttons. Both use the
 * theme's button typography and take their wording from string resources.
 */
package app.calendar.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import ui.theme.AppTheme

// Labels shown inside the view-details and unregister buttons.
internal object CalendarDetailComposables {

    /**
     * Runs in RowScope so it can be passed directly as a button's content slot.
     */
    val viewDetailsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.viewDetailsButton),
            style = AppTheme.typography.button,
        )
    }

    val unregisterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.unregisterButton),
            style = AppTheme.typography.button,
        )
    }

}
