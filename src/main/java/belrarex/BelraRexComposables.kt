/*
 * Holds three fixed composable lambdas for the registration screens: a section header drawn over
 * the theme background, and the text labels for the approve and reject buttons.
 */
package belrarex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.ui.compose.ListSectionHeader
import app.main.StringIds
import ui.theme.AppTheme

/**
 * Shared composable lambdas for the belrarex registration screens.
 */
object BelraRexComposables {
    /**
     * Created once with the object, so every screen that uses it shares the same lambda instance.
     */
    val sectionHeader: @Composable () -> Unit = {
        ListSectionHeader(
            modifier = Modifier.background(color = AppTheme.colors.background),
            title = stringResource(StringIds.REQUEST_SECTION_HEADER),
        )
    }

    /**
     * Declared with RowScope as its receiver so it fits a button's content slot.
     */
    val approveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StringIds.APPROVE_BUTTON_LABEL),
        )
    }

    val rejectButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StringIds.REJECT_BUTTON_LABEL),
        )
    }
}
