/*
 * Drives the intro-week houses list as a signed-in member. It checks that filter and search narrow
 * the shown houses, and that the admin's edit screen writes the new description to the fake
 * backend.
 */
package app.belrarex.houses

import houseedit.HouseEditScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The intro-week houses with search and filter, a house's detail, and its admin's edit. */
@Config(qualifiers = "w360dp-h800dp")
class HousesFragmentTest : AppTest() {
    /**
     * Reaches the list through More and Intro week. The first three houses must be visible before
     * any test goes on.
     */
    private fun openHouses() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Intro week")
        kit.tap("Intro week")
        kit.scroll("Houses")
        kit.tap("Houses")
        assertTrue(current is HousesFragment)
        shows("Huize Kraai", "De Molen", "Het Fort")
    }

    @Test
    fun searchAndFilterNarrowTheListWithoutMyHouses() {
        openHouses()
        kit.tapShownIcon(2) // the filter button, after back
        kit.tap("East")
        // See houses applies the East choice, leaving only De Molen of the three.
        kit.tap("See houses")
        shows("De Molen")
        assertFalse(kit.screen().contains("Het Fort"))
        // The search narrows the already filtered list further.
        kit.type("Search houses", "Mol")
        shows("De Molen")
        assertFalse(kit.screen().contains("Huize Kraai"))
    }

    @Test
    fun theAdminOpensHisHouseAndEditsIt() {
        openHouses()
        kit.tap("Huize Kraai")
        kit.scroll("Residents")
        // The detail shows the stored description and a resident count of 12.
        shows("A lively house of twelve students.", "Residents", "12")
        kit.tap("House events", 1)
        kit.tapShownIcon(2) // the edit button
        assertTrue(current is HouseEditScreen)
        kit.type("Description", "Twelve students and a cat.")
        kit.tap("Save")
        // House 1 in the store is Huize Kraai.
        assertEquals("Twelve students and a cat.", backend.store.find("belrarex/houses", "1")!!.getString("description"))
        // Saving closes the edit screen.
        assertFalse(current is HouseEditScreen)
    }
}
