/*
 * Supplies a composable lambda for the reserve page button, which forwards to a private helper
 * that renders the localized reserve-page button string through ButtonComponent.text.
 */
package app.roomreservation3

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import app.ui.ButtonComponent
import app.ui.ButtonScope

object ReservePageComposables {
    val composable: @Composable (ButtonScope) -> Unit =
        { ReserveButtonLambda.drawButton(it) }

    private object ReserveButtonLambda {
        @Composable
        fun drawButton(button: ButtonScope) {
            ButtonComponent.text(stringResource(StringIds.reservePageButton))
        }
    }
}
