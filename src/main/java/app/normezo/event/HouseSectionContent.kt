/*
 * Draws one guest house as a NormezoHouseListItemCell whose click handler reports that house to
 * the screen. The click lambda is read back with composer.f() and rebuilt and stored through
 * composer.N only when the screen or house checks return true or the cached value is k_2.a.a();
 * otherwise the cell gets the same handler object again.
 */
package app.normezo.event

import A0.k_2
import app.events.GuestHouse
import app.weltetec.NormezoHouseListItemCell

internal class HouseSectionContent(
    private val house: GuestHouse,
    private val screen: NormezoEventDetailScreenView,
) : (k_2, Int) -> Unit {

    override fun invoke(composer: k_2, i: Int) {
        if ((i and 3) == 2 && composer.u()) {
            composer.D()
            return
        }
        renderSection(house, composer)
    }

    private fun renderSection(house: GuestHouse, composer: k_2) {
        composer.W(1628250702)
        // `or` on Booleans does not short-circuit, so both composer.l and composer.V run on every
        // pass.
        val invalid = composer.l(screen) or composer.V(house)
        var onClick = composer.f()
        if (invalid || onClick === k_2.a.a()) {
            onClick = { clicked: GuestHouse ->
                handleHouseClick(house, clicked)
            }
            composer.N(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        val clickHandler = onClick as (GuestHouse) -> Unit
        composer.M()
        NormezoHouseListItemCell(null, house, clickHandler, false, composer, 0, 9)
    }

    private fun handleHouseClick(
        house: GuestHouse,
        clicked: GuestHouse,
    ) {
        // The screen receives the house this section was built with.
        screen.onHouseClicked(house)
    }
}
