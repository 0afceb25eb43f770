package calendar.list

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The calendar from the More menu, its events by month and the member's own enrolments. */
class CalendarListScreenTest : AppTest() {
    @Test
    fun theCalendarListsTheEventsAndTheMembersEnrolments() {
        startAsMember()
        kit.tap("More")
        kit.tap("Calendar")
        assertTrue(current is CalendarListScreen)
        shows("December", "Gala night", "Lecture on tax law")
        kit.tap("Enrollments")
        shows("Pub quiz")
        assertFalse(kit.screen().contains("Gala night"))
    }
}
