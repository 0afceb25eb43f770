package app.normezo.detail

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** N8: the houses list, a house's detail with its members, and marking it a favourite; the filter; my house's events (N7). */
@Config(qualifiers = "w360dp-h800dp")
class HouseDetailScreenTest : AppTest() {
    private fun openHouses() {
        startAsMember()
        openNormezo()
    }

    @Test
    fun aHouseShowsItsMembersAndBecomesAFavourite() {
        openHouses()
        shows("De Zwaan", "Het Anker", "Gastenverblijf Oost")
        kit.tap("De Zwaan")
        shows("Twelve rooms by the canal.", "Rooms", "Sara Visser")
        kit.tapShownIcon(-1) // the favourite button
        assertTrue(backend.store.find("normezo/houses", "1")!!.getBoolean("isFavorite"))
    }

    @Test
    fun theFilterShowsTheChosenCategory() {
        openHouses()
        kit.tapShownIcon(2) // the filter button, after back
        kit.tap("Guest houses")
        kit.tap("Apply")
        shows("Gastenverblijf Oost")
        assertFalse(kit.screen().contains("De Zwaan"))
    }

    @Test
    fun myHouseOffersANewEvent() {
        openHouses()
        kit.tap("My house")
        kit.tap("Events") // the house's events page, above the bottom bar's tab
        kit.tapShownIcon(-1) // the add button
        shows("Create event")
    }
}
