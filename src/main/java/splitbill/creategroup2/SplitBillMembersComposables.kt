package splitbill.creategroup2

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.main.StringIds
import app.ui.compose.showEmptyView
import H1.q_2
import j0.W_2
import j0.h0_2
import r1.g_2
import x0.K0_2

/**
 * Composable lambdas used by the split bill create group members screen.
 */
object SplitBillMembersComposables {

    /**
     * Renders the empty view.
     */
    val spacerContent: @Composable () -> Unit = {
        SpacerComposable.renderSpacer()
    }

    /**
     * Renders the members title as a single line of text.
     */
    val imageButtonContent: @Composable () -> Unit = {
        ImageButtonComposable.renderImageButton()
    }

    /**
     * Renders the label of a ZMButton.
     */
    val zmButtonContent: @Composable W_2.() -> Unit = {
        ZmButtonTextComposable.renderZmButton()
    }

    /**
     * Each composable body sits in its own private holder object, so the public lambdas above only
     * forward to it.
     */
    private object ImageButtonComposable {
        @Composable
        fun renderImageButton() {
            // Limited to one line so a long title cannot wrap; what happens to the cut-off text
            // depends on the value passed as overflow.
            K0_2.b(
                g_2.a(StringIds.membersTitle),
                overflow = q_2.a.b(),
                maxLines = 1
            )
        }
    }

    private object ZmButtonTextComposable {
        @Composable
        fun renderZmButton() {
            // Plain text label only, invoked inside the receiver scope declared on
            // zmButtonContent.
            K0_2.b(g_2.a(StringIds.membersSubmitButton))
        }
    }

    private object SpacerComposable {
        @Composable
        fun renderSpacer() {
            showEmptyView(h0_2.a(h0_2.b(Modifier)))
        }
    }
}
