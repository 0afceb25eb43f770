package dashboard

import app.bulletin2.BulletinItemDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The member dashboard: its sections from the countdown to the calendar, a poll vote, a bulletin card opening. */
class HomeScreenTest : AppTest() {
    @Test
    fun theSectionsShowAndThePollTakesAVote() {
        startAsMember()
        shows("Until the lustrum gala", "Tickets", "News", "General assembly")
        kit.scroll("Birthdays")
        shows("Careers", "Software developer Kroon Software")
        kit.scroll("Casino")
        shows("Pizza Roma", "Which theme for the spring party?")
        kit.tap("Eighties")
        assertEquals("1", (backend.store.data["poll"] as org.json.JSONObject).getJSONObject("_votes").getString("1"))
        shows("Eighties 50%", "Casino 0%")
        kit.scroll("2 responses")
        shows("2 responses")
        kit.scroll("Photo albums")
        shows("Photo albums", "Gala night 2025")
        kit.tap("Volunteers wanted")
        assertTrue(current is BulletinItemDetail)
        kit.back()
        kit.scroll("Calendar")
        shows("Gala night Association")
    }

    @Test
    fun aDeletedBulletinGoesAndTheOtherBoardsBulletinWithItsIdStays() {
        startAsMember()
        // "City bike wanted" on the marketplace and "Road bike for sale" on the bulletin board both have id 2
        kit.scroll("City bike wanted")
        kit.tap("City bike wanted")
        kit.tapShownIcon(2)
        kit.tapLast("Delete")
        assertNull(backend.store.find("bulletin2", "2"))
        assertTrue(current is HomeScreen)
        shows("Room available in January")
        assertFalse(kit.screen(), kit.screen().contains("City bike wanted"))
        kit.scroll("Photo albums")
        kit.scroll("Road bike for sale")
        shows("Road bike for sale")
    }
}
