/*
 * Runs the activation screen through the test kit against the fake backend. Each check looks at
 * the navigator's top screen or at the stored user record.
 */
package app.activateaccount

import nl.fentevex.base.screens.login.LoginScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** Account activation: an alumnus accepts the use of their data, activates once, then logs in. */
@Config(qualifiers = "w360dp-h800dp")
class ActivationScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()
    /**
     * The !! makes a missing user 3 fixture fail the test at once.
     */
    private val anna get() = backend.store.find("users", "3")!!

    private fun activate() {
        start()
        kit.tap("Alumnus login")
        assertTrue(top is ActivationScreen)
        kit.type("Activate account", "anna@example.org")
        // Activate stays disabled until the consent is tapped.
        shows("Activate (disabled)")
        kit.tap("I allow")
        kit.tap("Activate", 2)
    }

    @Test
    fun anAlumnusActivatesAndGoesOnToTheLogin() {
        activate()
        assertTrue(top is ActivateAccountScreen)
        assertTrue(anna.getBoolean("_activated"))
        kit.tap("go to login")
        assertTrue(top is LoginScreen)
    }

    @Test
    fun aSecondActivationShowsTheServersReason() {
        // Marking Anna activated beforehand makes the backend refuse the second activation.
        anna.put("_activated", true)
        activate()
        // The server's reason is shown with the app's own message, and the activation screen stays
        // on top.
        shows("This account has already been activated", "Your account could not be activated.")
        assertTrue(top is ActivationScreen)
    }
}
