/*
 * Follows a member from the Gala night item to its list of enrolled members and back. The member
 * then invites Tom Jansen and confirms. The test checks that the item's stored invite list holds
 * only the id "4".
 */
package app.calendar.invite

import app.calendar.enrolledusers.CalendarEnrolledUsersScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Who is going to a calendar item, and inviting members to it. */
class CalendarInviteScreenTest : AppTest() {
    @Test
    fun theMemberSeesWhoGoesAndInvitesAnother() {
        startAsMember()
        kit.tap("More")
        kit.tap("Calendar")
        kit.tap("Gala night")
        kit.tap("2 enrolled")
        assertTrue(current is CalendarEnrolledUsersScreen)
        shows("Sara Visser", "Anna Bakker")
        kit.back()
        kit.tap("Invite")
        assertTrue(current is CalendarInviteScreen)
        kit.tap("Tom Jansen")
        kit.tapLast("Yes")
        kit.tapLast("Invite")
        assertEquals("[\"4\"]", backend.store.find("calendar", "1")!!.getJSONArray("_invited").toString())
    }
}
