package braroren

import braroren.detail.EventDetailScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The restaurant's month overview, a day's dinner and enrolling for it, then the member's enrolments. */
@Config(qualifiers = "h800dp") // the day's dinners stand below the month, which fills a small window
class ReservationScreenTest : AppTest() {
    @Test
    fun theMemberEnrolsForADinnerOfTheOverview() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Restaurant")
        kit.tap("Restaurant")
        kit.tap("18")
        kit.tap("Dinner: lasagne")
        assertTrue(current is EventDetailScreen)
        kit.tapLast("Enrol")
        kit.tapLast("Enrol")
        assertTrue(backend.store.find("braroren", "101")!!.getJSONArray("_enrolled").toString().contains("\"1\""))
        kit.tap("OK")
        kit.back()
        kit.tap("Enrollments")
        shows("Dinner: lasagne", "Dinner: curry")
    }
}
