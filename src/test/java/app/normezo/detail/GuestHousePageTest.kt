package app.normezo.detail

import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The house admin's guest-house nights, who is checked in, and a freshman's night check-in screen. */
@Config(qualifiers = "w360dp-h800dp")
class GuestHousePageTest : AppTest() {
    @Test
    fun theAdminSeesTheNightsAndOpensAGuestsCheckIn() {
        startAsMember()
        openNormezo()
        kit.tap("My house")
        shows("Check in the freshmen who visit your house.", "Sara Visser Freshman, economics Not checked in", "Lisa de Boer Freshman, law Checked in")
        kit.tap("Sara Visser")
        shows("Sara Visser")
        assertFalse(kit.screen().contains("Check in the freshmen who visit your house."))
    }

    @Test
    fun aFailedLoadShowsTheRetryAlertAndRetryLoadsAgain() {
        // the guests' route fails while the nights are gone (a server error)
        val nights = backend.store.data.remove("normezo/guestHouse/nights")!!
        startAsMember()
        openNormezo()
        kit.tap("My house")
        shows("Something went wrong", "Retry")
        backend.store.data["normezo/guestHouse/nights"] = nights
        kit.tap("Retry")
        shows("Sara Visser Freshman, economics Not checked in")
    }
}
