package app.roomreservation

import app.reservation.RoomCalendarPresenter
import app.roomreservation.overview.RoomReservationOverviewScreen
import app.roomreservation2.RoomReservationDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Reserve a room (activity and room, day and block, form with terms), then see it among my reservations. */
class RoomReservationScreenTest : AppTest() {
    @Test
    fun theMemberReservesARoomAndFindsItAmongHisReservations() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Room reservation")
        kit.tap("Room reservation")
        kit.scroll("Select a room")
        kit.tap("Select an activity")
        kit.tap("Music rehearsal")
        kit.tap("Submit")
        shows("Music rehearsal", "Any room")
        kit.tapLast("Reserve")
        assertTrue(current is RoomCalendarPresenter)
        kit.tap("28")
        kit.tap("10:00 - 12:00")
        assertTrue(current is RoomReservationOverviewScreen)
        kit.scroll("Remarks")
        kit.type("Purpose", "Band practice")
        kit.scroll("I accept the terms")
        // the terms are not accepted yet
        shows("Reserve (disabled)")
        kit.tap("I accept the terms")
        kit.tapLast("Reserve")
        kit.tapLast("OK")
        val stored = backend.store.collection("reserve/myRoomReservations")!!.first()
        assertEquals("Studio A 2026-12-28 10:00 - 12:00", "${stored.getString("roomTitle")} ${stored.getString("date")} ${stored.getString("displayTime")}")
        // the confirmation goes back to the root of the tab, here the More menu
        kit.tap("Room reservation")
        kit.tap("My reservations")
        shows("28 Dec Music rehearsal 10:00 - 12:00")
        kit.tap("10:00 - 12:00")
        assertTrue(current is RoomReservationDetailScreen)
        shows("Music rehearsal", "Studio A")
    }
}
