/*
 * Builds the screen body in a fixed order. The screen's own content comes first, then
 * animatedLoaderOverlay driven by isLoadingInOverlay, then handleAlert, so the overlay and the
 * alert are emitted after the content.
 */
package app.normezo.event

import A0.k_2
import app.ui.compose.animatedLoaderOverlay

internal class ScreenBodyContent(
    private val screen: NormezoEventDetailScreenView,
) : (k_2, Int) -> Unit {

    override fun invoke(composer: k_2, i: Int) {
        if ((i and 3) == 2 && composer.u()) {
            composer.D()
            return
        }
        renderContent(composer)
    }

    private fun renderContent(composer: k_2) = with(screen) {
        renderContent(composer, 0)
        animatedLoaderOverlay(isLoadingInOverlay, 0L, 0L, composer, 0, 6)
        handleAlert(composer, 0)
    }
}
