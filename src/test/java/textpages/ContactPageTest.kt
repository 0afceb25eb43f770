package textpages

import app.core.UserRole
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The contact page from the intro-week dashboard: the association's contact text under the default title. */
class ContactPageTest : AppTest() {

    @Test
    fun theIntroWeekDashboardOpensTheContactPage() {
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        kit.scroll("Contact")
        kit.tap("Contact")
        assertTrue(current is ContactPage)
        shows("Contact", "The board: board@example.org, Kerkstraat 1, Utrecht.")
    }
}
