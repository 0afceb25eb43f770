package app.belrarex.pending

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

/**
 * Label of the close button on the registration pending screen.
 */
object ButtonIconLambda {
    @Composable
    fun drawIcon(buttonScope: RowScope) {
        // Read during composition, so the label follows configuration changes such as locale.
        val stringObj = stringResource(StringIds.belraRexPendingButton)
        Text(text = stringObj)
    }
}
