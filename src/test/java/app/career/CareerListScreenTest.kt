package app.career

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The careers by section, the filter, and an item's detail with its link. */
class CareerListScreenTest : AppTest() {
    @Test
    fun careersAreFilteredAndAnItemOpensItsLink() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Careers")
        kit.tap("Careers")
        shows("Finance", "Technology", "Consultancy", "Audit intern")
        kit.tapShownIcon(2) // the filter button, after back
        kit.tap("Traineeship")
        kit.tap("Apply")
        shows("Finance trainee")
        assertFalse(kit.screen().contains("Technology"))
        assertFalse(kit.screen().contains("Audit intern")) // the open page shows the filtered items
        kit.tap("Finance trainee")
        assertTrue(current is CareerItemsScreen)
        shows("A two-year programme through all finance departments.")
        kit.tap("Apply")
        assertEquals("https://www.example.org/careers/trainee", kit.intents().last().dataString)
    }
}
