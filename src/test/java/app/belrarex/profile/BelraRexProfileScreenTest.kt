/*
 * Signs in the intro-week user Tom and opens the profile from the dashboard. It checks that
 * saving, logging out and deleting the account reach the fake backend's user 4 record and the
 * session.
 */
package app.belrarex.profile

import app.belrarex.dashboard.BelraRexDashboardScreen
import app.core.UserRole
import app.session.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The intro-week user's profile from the dashboard's user button: save, log out, delete the account. */
class BelraRexProfileScreenTest : AppTest() {
    private fun openProfile() {
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        kit.tapShownIcon(3) // the user button, after back and the bell
        assertTrue(activity.navigator.getTopScreen() is BelraRexProfileScreen)
        // Scrolling to the stored phone number shows the form was filled from Tom's record.
        kit.scroll("0644455566")
        shows("Intro week profile", "0644455566")
    }

    @Test
    fun theIntroWeekUserSavesTheProfileThenLogsOut() {
        openProfile()
        kit.type("Phone number", "0699999999")
        kit.scroll("Save")
        kit.tap("Save")
        assertEquals("0699999999", backend.store.find("users", "4")!!.getString("phone"))
        // A field left untouched keeps its stored value after the save.
        assertEquals("Jansen", backend.store.find("users", "4")!!.getString("lastName"))
        // Saving returns to the dashboard.
        assertTrue(activity.navigator.getTopScreen() is BelraRexDashboardScreen)

        kit.tapShownIcon(3)
        kit.scroll("Logout")
        kit.tap("Logout")
        // The second Logout is the confirmation dialog's button.
        kit.tapLast("Logout")
        assertFalse(UserSession.isLoggedIn())
        // After logging out, the user stays on the dashboard instead of being sent to a login.
        assertTrue(activity.navigator.getTopScreen() is BelraRexDashboardScreen)
    }

    @Test
    fun deletingTheAccountRemovesItAndEndsTheSession() {
        openProfile()
        kit.scroll("Delete account")
        kit.tap("Delete account")
        kit.tapLast("Delete")
        // The delete confirmation removes user 4 from the store and ends the session together.
        assertNull(backend.store.find("users", "4"))
        assertFalse(UserSession.isLoggedIn())
    }
}
