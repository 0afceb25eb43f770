/*
 * Walks a member from More through Groups and Years to the member list, then opens Sara Visser's
 * profile.
 */
package valvaria

import app.member.UserProfileScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The member list under Groups, sorted by last name; a member opens their profile. */
class ValvaRiaPresenterTest : AppTest() {
    @Test
    fun theMemberListOpensAProfile() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        kit.tap("Years")
        assertTrue(current is ValvaRiaPresenter)
        val screen = kit.screen()
        // indexOf gives -1 for a missing name, so this check also fails when either name is absent
        // from the screen.
        assertTrue(screen, screen.indexOf("Anna Bakker") in 0 until screen.indexOf("Sara Visser"))
        kit.tap("Sara Visser")
        assertTrue(current is UserProfileScreen)
        kit.scroll("sara@example.org")
        shows("Sara Visser", "sara@example.org")
    }
}
