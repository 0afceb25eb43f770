package splitbill.invitation

import androidx.compose.runtime.Composable
import app.main.StringIds
import H1.q_2
import j0.W_2
import r1.g_2
import x0.K0_2

class SplitBillInvitationSingletons private constructor() {

    companion object {
        /**
         * The constructor is private, so this is the only instance, and its composable lambdas are
         * built once and reused.
         */
        val instance = SplitBillInvitationSingletons()
    }

    /**
     * The label is capped to a single line, using the given overflow mode.
     */
    val iconButtonContent: @Composable () -> Unit = {
        K0_2.b(
            g_2.a(StringIds.invitationIconButtonText),
            overflow = q_2.a.b(),
            maxLines = 1
        )
    }

    val primaryButtonContent: @Composable W_2.() -> Unit = {
        K0_2.b(
            g_2.a(StringIds.invitationPrimaryButtonText)
        )
    }

    val secondaryButtonContent: @Composable W_2.() -> Unit = {
        K0_2.b(
            g_2.a(StringIds.invitationSecondaryButtonText)
        )
    }
}
