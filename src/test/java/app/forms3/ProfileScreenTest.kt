/*
 * Checks the member's own profile tab: its options, the member cards link, the association
 * website, logout and account deletion. Each destructive step is confirmed in a dialog through
 * tapLast. The outcome is checked in UserSession and the backend store rather than on the screen.
 */
package app.forms3

import app.cards.CardListScreen
import app.session.UserSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The own profile on its tab, its top-section options, logout and delete account. */
class ProfileScreenTest : AppTest() {
    @Test
    fun theOwnProfileShowsItsOptionsAndLogsOut() {
        startAsMember()
        kit.tap("Profile")
        assertTrue(current is ProfileScreen)
        shows("Jan de Vries", "My things", "My member cards")
        kit.tap("My member cards")
        assertTrue(current is CardListScreen)
        kit.back()
        kit.scroll("Association website")
        kit.tap("Association website")
        // any is used, since other intents may already have been recorded.
        assertTrue(kit.intents().any { it.dataString == "https://www.example.org/" })
        kit.scroll("Logout")
        kit.tap("Logout")
        kit.tapLast("Logout")
        assertFalse(UserSession.isLoggedIn())
    }

    @Test
    fun deletingTheAccountRemovesTheUser() {
        startAsMember()
        kit.tap("Profile")
        kit.scroll("Delete account")
        kit.tap("Delete account")
        kit.tapLast("Delete")
        // Deleting removes user 1 from the store and also ends the session.
        assertNull(backend.store.find("users", "1"))
        assertFalse(UserSession.isLoggedIn())
    }
}
