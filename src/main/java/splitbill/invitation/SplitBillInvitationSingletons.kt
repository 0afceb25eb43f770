/*
 * Holds one shared set of Compose button labels, each a single Text built from a string resource.
 * The private constructor and the companion instance mean callers all use the same object.
 */
package splitbill.invitation

import androidx.compose.runtime.Composable
import app.main.StringIds
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

class SplitBillInvitationSingletons private constructor() {

    companion object {
        val instance = SplitBillInvitationSingletons()
    }

    /**
     * Ellipsis with maxLines 1 keeps this label on one line and cuts it off when it is too long,
     * unlike the two row-scoped labels below.
     */
    val iconButtonContent: @Composable () -> Unit = {
        Text(
            stringResource(StringIds.invitationIconButtonText),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    val primaryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.invitationPrimaryButtonText)
        )
    }

    val secondaryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.invitationSecondaryButtonText)
        )
    }
}
