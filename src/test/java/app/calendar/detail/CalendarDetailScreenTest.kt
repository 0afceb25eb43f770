/*
 * Drives the calendar detail screen as a signed-in member and checks the backend store after each
 * action instead of trusting the screen alone. openGala is the shared start of the first two
 * tests: it walks the menus to the Gala night item. enrolled reads the stored enrolment list of an
 * item. The third test opens item 3 directly, follows the ticket purchase out to a browser intent,
 * and comes back through the app's return link.
 */
package app.calendar.detail

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** A calendar item's detail; enrol by its form, unregister, and the server's refusal of a full event. */
class CalendarDetailScreenTest : AppTest() {
    /**
     * The !! throws if the store has no calendar item with this id, which fails the test at once.
     */
    private fun enrolled(id: String): JSONArray = backend.store.find("calendar", id)!!.getJSONArray("_enrolled")

    private fun openGala() {
        startAsMember()
        kit.tap("More")
        kit.tap("Calendar")
        kit.tap("Gala night")
        assertTrue(current is CalendarDetailScreen)
    }

    @Test
    fun theMemberEnrolsByTheFormAndUnregisters() {
        openGala()
        kit.scroll("Guests")
        kit.type("Dietary wishes", "Vegetarian")
        kit.tapLast("Enrol")
        kit.tapLast("Enrol")
        shows("You are enrolled.")
        // The item starts with two enrolments, as the later checks for length 2 show, so the new
        // member's id lands at index 2.
        assertEquals("1", enrolled("1").get(2).toString())
        assertEquals("Vegetarian", backend.store.find("calendar", "1")!!.getJSONObject("_answers").getJSONObject("1").getString("diet"))
        kit.tap("OK")
        kit.tap("Unregister")
        kit.tapLast("Unregister")
        assertEquals(2, enrolled("1").length())
    }

    @Test
    fun aFullEventRefusesTheEnrolment() {
        openGala()
        // the last places go meanwhile
        backend.store.find("calendar", "1")!!.put("_capacity", 2)
        kit.tapLast("Enrol")
        kit.tapLast("Enrol")
        shows("This event is full", "Your enrolment did not go through.")
        // The capacity now equals the two enrolments already stored, so the refused enrolment must
        // leave the list at two.
        assertEquals(2, enrolled("1").length())
    }

    /** A ticket on the payment site, which sends the user back by link. */
    @Test
    fun aTicketIsBoughtOnThePaymentSiteAndTheReturnLinkShowsTheResult() {
        startAsMember()
        open(CalendarDetailScreen("3"))
        shows("Summer festival")
        kit.tapLast("Buy ticket")
        val page = kit.intents().single { it.action == Intent.ACTION_VIEW }.data.toString()
        // The return link is encoded inside the query, so the check on its ending is made on the
        // decoded page.
        assertTrue(page, page.startsWith("${backend.rootUrl}congressus/sign-up?event=e3&redirectUrl=") &&
            Uri.decode(page).endsWith("=vindicat://calendar-sign-up/payment-success"))
        kit.link("vindicat://calendar-sign-up/payment-success")
        assertTrue(current is CalendarDetailScreen)
        shows("Your payment has been received.")
    }
}
