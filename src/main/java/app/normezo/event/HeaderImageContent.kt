/*
 * Fills the event detail header image slot by passing the composer to the screen's
 * renderImageHeaderOverlay; when (i and 0x11) equals 16 and composer.u() is true, it calls
 * composer.D() instead.
 */
package app.normezo.event

import A0.k_2
import j0.d_2

internal class HeaderImageContent(
    private val screen: NormezoEventDetailScreenView,
) : (d_2, k_2, Int) -> Unit {

    override fun invoke(
        scope: d_2,
        composer: k_2,
        i: Int,
    ) {
        if ((i and 0x11) == 16 && composer.u()) {
            composer.D()
            return
        }
        scope.renderImageHeader(composer)
    }

    private fun d_2.renderImageHeader(composer: k_2) {
        screen.renderImageHeaderOverlay(composer, 0)
    }
}
