/*
 * Lays out the pending screen's centered title and message above a full-width close button, and
 * forwards button clicks to the host view's onCloseButtonClicked.
 */
package app.belrarex.pending

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.main.StringIds
import app.ui.compose.ZMButton
import ui.theme.AppTheme

/**
 * Title, message and close button of the registration pending screen.
 */
class PendingScreenCloseLambda(private val view: BelraRexRegistrationPendingScreenView) {

    @Composable
    fun drawCloseButton() {
        val stringObj = stringResource(StringIds.belraRexPendingTitle)

        Text(
            text = stringObj,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.headline
        )
        // 10 dp separates the title from the message, and 50 dp separates the message from the
        // button below.
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = stringResource(StringIds.belraRexPendingMessage),
            textAlign = TextAlign.Center,
            style = AppTheme.typography.body
        )
        Spacer(modifier = Modifier.height(50.dp))
        // The callback is read from the view at click time, so a callback assigned after
        // composition still takes effect. The button label comes from the shared content lambda in
        // BelraRexPendingSingletons.
        ZMButton(
            onClick = { invokeOnCloseButtonClicked() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp),
            content = BelraRexPendingSingletons.cachedLambda1
        )
    }

    // Executed when the close button is clicked
    private fun invokeOnCloseButtonClicked() {
        view.onCloseButtonClicked()
    }
}
