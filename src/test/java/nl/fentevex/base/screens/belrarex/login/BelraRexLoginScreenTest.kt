package nl.fentevex.base.screens.belrarex.login

import app.belrarex.dashboard.BelraRexDashboardScreen
import app.core.UserRole
import app.session.UserSession
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The intro-week login (B8), from the intro-week dashboard of the login choice. */
class BelraRexLoginScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    private fun openLogin() {
        start()
        kit.scroll("Belra rex continue")
        kit.tap("Belra rex continue")
        assertTrue(top is BelraRexDashboardScreen)
        // as the dashboard's user button does for a logged-out user
        open(BelraRexLoginScreen())
    }

    @Test
    fun anIntroWeekUserLogsInAndIsBackOnTheDashboard() {
        openLogin()
        kit.type("Username", "tom@example.org")
        kit.type("Password", "intro123")
        kit.tap("Privacy agreement")
        kit.tap("Login")
        assertTrue(UserSession.isLoggedInAs(UserRole.BelraRexUser))
        assertTrue(top is BelraRexDashboardScreen)
    }
}
