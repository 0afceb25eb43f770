/*
 * Edits the phone number from the profile, checks that it was stored for user 1 and that a Saved
 * dialog appears, and that OK returns to the profile.
 */
package app.forms3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The own personal data are edited from the profile and saved. */
class UserFormScreenTest : AppTest() {
    @Test
    fun thePhoneNumberIsChangedAndSaved() {
        startAsMember()
        kit.tap("Profile")
        kit.tap("Edit details")
        assertTrue(current is UserFormScreen)
        kit.type("Phone", "0611223344")
        kit.tap("Save")
        assertEquals("0611223344", backend.store.find("users", "1")!!.optString("phone"))
        // The title and the message must be consecutive lines of the screen.
        assertTrue(kit.screen().contains("Saved\nYour details have been saved."))
        kit.tapLast("OK")
        assertTrue(current is ProfileScreen)
    }
}
