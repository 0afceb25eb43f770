package app.normezo.event

import app.core.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** A freshman registers for a house's event and unregisters again. */
@Config(qualifiers = "w360dp-h480dp")
class EventScreenTest : AppTest() {
    private fun registrants() = backend.store.find("normezo/events", "102")!!.getJSONArray("_registrations").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("user") } }

    @Test
    fun aFreshmanRegistersAndUnregisters() {
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        openNormezo()
        kit.tap("Events")
        kit.tap("Pub quiz")
        // she may check in at events too; the footer offers what this event allows, and scrolling loads no registrations she may not see
        kit.scroll("Nieuwegracht")
        assertFalse(kit.screen().contains("Something went wrong"))
        kit.tap("Register")
        kit.tapLast("Register")
        shows("You are registered for this event.")
        assertEquals(listOf("202", "201"), registrants())
        kit.tap("OK")
        kit.tap("Unregister")
        kit.tapLast("Unregister")
        assertEquals(listOf("202"), registrants())
    }
}
