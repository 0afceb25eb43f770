/*
 * Holds two localized edit labels as composables, one plain and one for a button's RowScope
 * content.
 */
package app.bulletin2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object BulletinItemEditSingletons {

    /**
     * Plain composable with no receiver, so it fits slots that take () -> Unit.
     */
    val lambda1: @Composable () -> Unit = {
        Text(stringResource(StringIds.editItemLabel))
    }

    val lambda2: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(StringIds.editItemButton)
            )
        }
}
