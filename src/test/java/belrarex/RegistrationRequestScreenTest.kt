/*
 * Reaches user 2's pending canal-tour registration through the intro week menus, approves it, and
 * checks the status stored on item 1 of belrarex/events. The second test changes that stored
 * status while the screen is open, so the approval meets a registration the server has already
 * reviewed.
 */
package belrarex

import app.belrarex.EventDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** A house admin sees an intro-week event's registrations by status and reviews one. */
class RegistrationRequestScreenTest : AppTest() {
    /**
     * Returns the stored status of the registration whose user field equals userId; first throws
     * if no registration has that user.
     */
    private fun status(userId: String): String {
        val regs = backend.store.find("belrarex/events", "1")!!.getJSONArray("_registrations")
        return (0 until regs.length()).map(regs::getJSONObject).first { it.getString("user") == userId }.getString("status")
    }

    /** Jan (admin of the house of the canal tour) opens its registrations from the More menu's intro week. */
    private fun openSarasRegistration() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Intro week")
        kit.tap("Intro week")
        kit.tap("Programme")
        kit.tap("Canal tour")
        kit.scroll("Sara Visser")
        shows("Pending", "Sara Visser")
        kit.tap("Sara Visser")
        assertTrue(current is RegistrationRequestScreen)
        kit.scroll("sara@example.org")
        shows("sara@example.org")
    }

    @Test
    fun theAdminApprovesAPendingRegistration() {
        openSarasRegistration()
        kit.tap("Approve")
        // The first Approve opens a confirmation, and the last Approve on screen sends the
        // approval.
        kit.tapLast("Approve")
        assertEquals("accepted", status("2"))
        assertTrue(current is EventDetailScreen)
        kit.scroll("Approved")
        shows("Approved")
    }

    @Test
    fun aRegistrationReviewedMeanwhileShowsTheServersMessage() {
        openSarasRegistration()
        // Marks the second stored registration rejected while the screen still shows it as
        // pending.
        backend.store.find("belrarex/events", "1")!!.getJSONArray("_registrations").getJSONObject(1).put("status", "rejected")
        kit.tap("Approve")
        kit.tapLast("Approve")
        shows("This registration was already reviewed")
        assertEquals("rejected", status("2"))
        assertTrue(current is RegistrationRequestScreen)
    }
}
