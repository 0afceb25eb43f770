/*
 * Fills the header title slot with TextPageComposables.titleRow showing the screen's event title,
 * after the same 0x11 bit test that can end the call through composer.D().
 */
package app.normezo.event

import A0.k_2
import j0.j_2
import nl.fentevex.base.screens.textpage.TextPageComposables

internal class HeaderTitleContent(
    private val screen: NormezoEventDetailScreenView,
) : (j_2, k_2, Int) -> Unit {

    override fun invoke(
        scope: j_2,
        composer: k_2,
        i: Int,
    ) {
        if ((i and 0x11) == 16 && composer.u()) {
            composer.D()
            return
        }
        scope.renderTitleHeader(composer)
    }

    private fun j_2.renderTitleHeader(composer: k_2) = with(screen) {
        // A null normezoEvent or a null title becomes an empty string, so the row is still drawn.
        TextPageComposables.titleRow(
            null,
            normezoEvent?.title.orEmpty(),
            composer,
            0,
            1
        )
    }
}
