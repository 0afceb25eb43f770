/*
 * Supplies the footer button's content as a reusable composable lambda that shows the localized
 * leave-group label inside a RowScope.
 */
package app.splitbill.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object ButtonComposables {
    val buttonContent: @Composable RowScope.() -> Unit = {
        Text(
                text = stringResource(StringIds.leaveGroupButton)
        )
    }
}
