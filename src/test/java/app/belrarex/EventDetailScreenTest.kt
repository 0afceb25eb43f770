/*
 * Opens an intro-week event's detail as Tom and drives registration through its confirm dialogs.
 * Results are checked against the event's registrations in the fake backend store.
 */
package app.belrarex

import app.core.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** An intro-week event's detail; register and unregister, and the branches they rest on. */
class EventDetailScreenTest : AppTest() {
    /**
     * Registrations live on the stored event under _registrations, so the tests read what the
     * server recorded directly.
     */
    private fun registrations(id: String) = backend.store.find("belrarex/events", id)!!.getJSONArray("_registrations")

    private fun openEvent(title: String) {
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        kit.tap("Programme")
        kit.tap(title)
        assertTrue(activity.navigator.getTopScreen() is EventDetailScreen)
    }

    @Test
    fun theIntroWeekUserRegistersAndUnregisters() {
        openEvent("Football tournament")
        kit.tap("Register")
        shows("Do you want to register for this event?")
        // tapLast picks the dialog's confirm button, which has the same text as the screen's own
        // Register button.
        kit.tapLast("Register")
        shows("You are registered for this event.")
        // Tom is user 4, and event 2 is the football tournament.
        assertEquals("4", registrations("2").getJSONObject(0).getString("user"))
        kit.tap("OK")
        kit.tap("Unregister")
        kit.tapLast("Unregister")
        // Unregistering empties the event's registration list again.
        assertEquals(0, registrations("2").length())
    }

    @Test
    fun aRefusedRegistrationShowsTheServersMessage() {
        openEvent("Football tournament")
        // another user takes the last place meanwhile
        backend.store.find("belrarex/events", "2")!!.put("isFull", true)
        kit.tap("Register")
        kit.tapLast("Register")
        // The full flag makes the backend refuse the registration. Its message is shown and
        // nothing is stored.
        shows("You cannot register for this event")
        assertEquals(0, registrations("2").length())
    }
}
