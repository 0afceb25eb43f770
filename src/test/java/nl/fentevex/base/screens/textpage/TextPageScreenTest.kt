/*
 * Opens help and a text page over the login screen. It then checks that a page whose content the
 * stub backend lacks shows an error that can be cancelled back to the login.
 */
package nl.fentevex.base.screens.textpage

import app.help.HelpScreen
import nl.fentevex.base.screens.login.LoginScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Help and text pages from the login screen; a page that fails to load can be left. */
class TextPageScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    @Test
    fun helpAndThePrivacyStatementShowTheirPages() {
        start()
        kit.tap("Member login")
        open(HelpScreen())
        shows("Need help?", "Mail the secretary if you cannot log in.")
        kit.back()
        open(TextPageScreen("privacyStatement"))
        shows("Privacy statement", "We only use your data for the membership administration.")
    }

    @Test
    fun aPageThatFailsToLoadCanBeLeft() {
        // Removing the privacyStatement entry from the stub data makes the page load fail.
        backend.store.data.remove("privacyStatement")
        start()
        kit.tap("Member login")
        open(TextPageScreen("privacyStatement"))
        shows("Something went wrong", "Retry")
        kit.tap("Cancel")
        assertTrue(top is LoginScreen)
    }
}
