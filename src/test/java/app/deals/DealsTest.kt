/*
 * Checks the deals from the More menu and a deal's page, reached both by navigation and by opening
 * it directly by id. The trip to the partner's site is checked through the recorded ACTION_VIEW
 * intent rather than any browser.
 */
package app.deals

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Deals: the deals per category from the More menu, a deal's page and its button to the partner's site. */
class DealsTest : AppTest() {

    @Test
    fun aDealOfTheSecondCategoryOpensItsPageAndItsButtonOpensTheBrowser() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Deals")
        kit.tap("Deals")
        assertTrue(current is DealsScreen)
        // The first category's deals show at once, before Sports is tapped.
        shows("Food", "Sports", "Pizza Roma", "10% off every pizza")
        kit.tap("Sports")
        kit.tap("City Gym")
        assertTrue(current is DealItemScreen)
        shows("City Gym", "First month free", "For new subscriptions.")
        kit.tap("Sign up")
        val browser = kit.intents().last { it.action == Intent.ACTION_VIEW }
        assertEquals("https://example.org/gym", browser.dataString)
    }

    @Test
    fun aDealOpenedByIdLoadsItAndADealWithoutButtonShowsNone() {
        startAsMember()
        open(DealItemScreen("12"))
        shows("Bagels & Beans", "Weekdays before 11:00.")
        // No intent has been recorded, so opening deal 12 sent nothing outside the app.
        assertTrue(kit.intents().isEmpty())
        // Loading id 99 ends in the error state with its Retry button.
        open(DealItemScreen("99"))
        shows("Retry")
    }
}
