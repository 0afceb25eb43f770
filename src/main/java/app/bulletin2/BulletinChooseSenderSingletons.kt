/*
 * Holds a single composable row content that shows the localized choose-sender button label.
 */
package app.bulletin2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object BulletinChooseSenderSingletons {

    /**
     * Takes RowScope as receiver, so it fits a button's content slot.
     */
    val lambda1: @Composable RowScope.() -> Unit =
        {
            Text(
                stringResource(StringIds.chooseSenderButton)
            )
        }
}
