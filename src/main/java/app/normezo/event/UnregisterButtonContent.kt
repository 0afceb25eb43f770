/*
 * Draws the unregister button's label through K0_2.b with the theme's button typography, reading
 * the screen's canUnregister on each call.
 */
package app.normezo.event

import A0.k_2
import app.main.StringIds
import j0.W_2
import r1.g_2
import ui.theme.AppTheme
import x0.K0_2

internal class UnregisterButtonContent(
    private val screen: NormezoEventDetailScreenView,
) : (W_2, k_2, Int) -> Unit {

    override fun invoke(
        scope: W_2,
        composer: k_2,
        i: Int,
    ) {
        if ((i and 0x11) == 16 && composer.u()) {
            composer.D()
            return
        }
        scope.renderButton(composer)
    }

    private fun W_2.renderButton(composer: k_2) = with(screen) {
        // When canUnregister is false, the same button shows RemoveGuestHouseButtonText instead of
        // UnregisterButtonText.
        K0_2.b(
            g_2.a(
                if (canUnregister) StringIds.UnregisterButtonText else StringIds.RemoveGuestHouseButtonText,
                composer,
                0
            ),
            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            AppTheme.INSTANCE.getTypography(composer, 6).button,
            composer, 0, 0, 65534
        )
    }
}
