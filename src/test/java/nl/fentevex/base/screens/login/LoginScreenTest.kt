/*
 * Checks the member login form on a 360 by 800 dp screen. A username that is not an email address
 * leaves the Login button disabled. An account the server refuses gets a dialog titled with the
 * server's reason.
 */
package nl.fentevex.base.screens.login

import app.session.UserSession
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** Login errors: an ill-formed form is not sent; a refusal shows the server's reason as the title. */
@Config(qualifiers = "w360dp-h800dp")
class LoginScreenTest : AppTest() {
    @Test
    fun anIllFormedFormIsNotSentAndARefusalShowsTheServersReason() {
        start()
        kit.tap("Member login")
        kit.type("Username", "anna")
        kit.type("Password", "alumnus123")
        kit.tap("I accept the Privacy statement")
        shows("Login (disabled)")
        kit.type("Username", "anna@example.org")
        kit.tap("Login")
        shows("This account cannot log in here", "Check your username and password.")
        assertFalse(UserSession.isLoggedIn())
        kit.tap("OK")
        // Dismissing the dialog leaves the user on the login screen.
        assertTrue(activity.navigator.getTopScreen() is LoginScreen)
    }
}
