/*
 * Supplies the two composable slot contents for the invite button: a label placed in the button's
 * RowScope and a one-line title. Each lambda delegates to a nested object's composable, and both
 * texts come from string resources.
 */
package app.calendar.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.main.StringIds

object InviteComposables {

    /**
     * The lambda passes its own RowScope receiver on to renderLabel.
     */
    val labelContent: @Composable RowScope.() -> Unit = {
        InviteLabelContent.renderLabel(this)
    }

    val iconContent: @Composable () -> Unit = {
        InviteIconContent.renderIcon()
    }

    object InviteLabelContent {
        @Composable
        fun renderLabel(buttonScope: RowScope) {
            Text(
                text = stringResource(StringIds.inviteUsersButton)
            )
        }
    }

    object InviteIconContent {
        @Composable
        fun renderIcon() {
            // Long titles are cut to a single line ending in an ellipsis.
            Text(
                text = stringResource(StringIds.inviteUsersTitle),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
