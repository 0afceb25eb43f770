/*
 * Exposes three composable lambdas as fixed values of a singleton, so the members screen always
 * receives the same instances as slot content. Each lambda only forwards to a render function in a
 * private nested object. These functions render the members title, the submit button label and the
 * padded empty-list view.
 */
package splitbill.creategroup2

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.main.StringIds
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.ui.compose.ZMLazyListEmptyView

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
    val zmButtonContent: @Composable RowScope.() -> Unit = {
        ZmButtonTextComposable.renderZmButton()
    }

    private object ImageButtonComposable {
        @Composable
        fun renderImageButton() {
            // Ellipsis together with maxLines 1 stops a long translated title from wrapping onto a
            // second line.
            Text(
                stringResource(StringIds.membersTitle),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    private object ZmButtonTextComposable {
        @Composable
        fun renderZmButton() {
            // This is called from inside the RowScope lambda but uses no row modifiers, so the
            // label takes its natural width.
            Text(stringResource(StringIds.membersSubmitButton))
        }
    }

    private object SpacerComposable {
        @Composable
        fun renderSpacer() {
            // navigationBarsPadding consumes the bar insets first, so imePadding then adds only
            // the part of the keyboard height above the bars, and the two are not counted twice.
            ZMLazyListEmptyView(Modifier.navigationBarsPadding().imePadding())
        }
    }
}
