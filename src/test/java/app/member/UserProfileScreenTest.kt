/*
 * Opens user 2's profile as user 1 and checks each action against the backend store. Following
 * puts "2" into user 1's _following array, and a congratulation or chug each adds exactly one
 * record. A chug already stored for today blocks a second chug and disables the button.
 */
package app.member

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** A member's profile: follow, congratulate and chug, with the daily chug limit. */
class UserProfileScreenTest : AppTest() {
    /**
     * Keeps only records of the given kind sent from user 1 to user 2; the !! fails the test
     * outright if the collection does not exist.
     */
    private fun sent(kind: String) = backend.store.collection(kind)!!.filter { it.optString("_from") == "1" && it.optString("target") == "2" }

    @Test
    fun aMemberIsFollowedCongratulatedAndChugged() {
        startAsMember()
        open(UserProfileScreen("2"))
        shows("Sara Visser", "sara@example.org")
        kit.tap("Follow")
        kit.tapLast("Follow")
        assertEquals("[\"2\"]", backend.store.find("users", "1")!!.getJSONArray("_following").toString())
        kit.tap("Congratulate")
        kit.tapLast("Congratulate")
        assertEquals(1, sent("congratulations").size)
        kit.scroll("Chug")
        kit.tap("Chug")
        shows("You sent Sara Visser a chug.")
        assertEquals(1, sent("chugs").size)
    }

    @Test
    fun aSecondChugOnTheSameDayHitsTheLimit() {
        // Seeds a chug stamped with the current time in epoch seconds, so the daily limit is
        // already used up before the screen opens.
        backend.store.collection("chugs")!! += JSONObject().put("id", 1).put("_from", "1").put("target", "2").put("timestamp", System.currentTimeMillis() / 1000)
        startAsMember()
        open(UserProfileScreen("2"))
        kit.scroll("Chug")
        kit.tap("Chug")
        shows("You have sent as many chugs as you can for now.")
        assertEquals(1, sent("chugs").size)
        assertTrue(kit.screen().contains("Chug (disabled)"))
    }
}
