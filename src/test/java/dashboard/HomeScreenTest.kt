package dashboard

import app.bulletin2.BulletinItemDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The member dashboard (S22): its sections from the countdown to the calendar, a poll vote, a bulletin card opening. */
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
}
