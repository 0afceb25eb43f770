package app.belrarex.dashboard

import app.belrarex.events.BelraRexProgramScreen
import app.core.AppPart
import app.core.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The intro-week user starts at the dashboard; its tiles open their parts. */
class BelraRexDashboardScreenTest : AppTest() {
    @Test
    fun theIntroWeekUserStartsAtTheDashboardAndATileOpensTheProgramme() {
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        assertTrue(activity.navigator.getTopScreen() is BelraRexDashboardScreen)
        assertEquals(AppPart.BELRAREX, AppPart.currentPart)
        shows("Programme")
        kit.tap("Programme")
        assertTrue(activity.navigator.getTopScreen() is BelraRexProgramScreen)
        shows("Canal tour", "Football tournament")
        // the news and photo tiles' screens take their titles from the app config
        kit.back()
        kit.scroll("News")
        kit.tap("News")
        assertFalse(kit.screen().contains("Default"))
        kit.back()
        kit.scroll("Photos")
        kit.tap("Photos")
        shows("Photo albums")
    }
}
