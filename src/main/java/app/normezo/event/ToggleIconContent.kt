/*
 * Draws a toggle button's label through K0_2.b, taking the text from one of two string ids and
 * styling it with the theme's button typography.
 */
package app.normezo.event

import A0.k_2
import app.main.StringIds
import j0.W_2
import r1.g_2
import ui.theme.AppTheme
import x0.K0_2

internal class ToggleIconContent(
    private val shouldShowCheckInQRCodeButton: Boolean,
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
        scope.renderIcon(composer)
    }

    private fun W_2.renderIcon(composer: k_2) {
        // When the flag is true, CheckInQRCodeButtonText is shown; otherwise
        // ToggleCheckedInButtonText is shown. The flag is fixed when the instance is built, so
        // showing the other label needs a new instance.
        K0_2.b(
            g_2.a(
                if (shouldShowCheckInQRCodeButton)
                    StringIds.CheckInQRCodeButtonText
                else
                    StringIds.ToggleCheckedInButtonText,
                composer,
                0
            ),
            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            AppTheme.INSTANCE.getTypography(composer, 6).button,
            composer, 0, 0, 65534
        )
    }
}
