package ixvario.guesthouse.checkin

import app.core.UserRole
import app.events.GuestHouseCheckIn
import org.json.JSONObject
import org.junit.Test
import testkit.AppTest

/** A freshman's night at a guest house; once checked in the screen says so. */
class GuestHouseCheckInScreenTest : AppTest() {
    @Test
    fun aNightAlreadyCheckedInShowsItAfterTheLoad() {
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        val night = backend.store.collection("normezo/guestHouse/nights")!!.first { it.optString("_freshman") == "201" }
        val house = backend.store.hide(backend.store.find("normezo/houses", night.optString("_house"))!!)
        val checkIn = GuestHouseCheckIn.FACTORY.parse(JSONObject().put("eventDayId", "n1").put("date", System.currentTimeMillis() / 1000).put("house", house))
        // checked in meanwhile on another device
        night.put("isCheckedIn", true)
        open(GuestHouseCheckInScreen(checkIn))
        shows(house.getString("title"), "checked in")
    }
}
