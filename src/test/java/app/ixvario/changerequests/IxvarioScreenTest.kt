/*
 * Checks the review of members' group change requests. The manager approves request 1, and the
 * store marks it approved and adds the member to committee 2. A member without the right tries to
 * reject it, gets an error, and the request stays open. request throws if the id is missing.
 */
package app.ixvario.changerequests

import fentevex.manager.ManagerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The manager reviews the members' group change requests; the server refuses a reviewer without the right. */
class IxvarioScreenTest : AppTest() {
    private fun request(id: String) = backend.store.find("ixvarioItemUserChangeRequests", id)!!

    @Test
    fun theManagerApprovesARequestToJoinAGroup() {
        startAsMember()
        open(ManagerScreen())
        kit.tap("Review group change requests")
        assertTrue(current is IxvarioScreen)
        shows("Sara Visser", "Board 2024-2025")
        kit.tap("Approve")
        kit.tapLast("Confirm")
        assertEquals("approved", request("1").getString("status"))
        // The approved member's id is added after the existing one in the committee's stored
        // members.
        assertEquals("[\"1\",\"2\"]", backend.store.find("committee", "2")!!.getJSONArray("_members").toString())
    }

    @Test
    fun aMemberWithoutTheRightIsRefused() {
        startAsMember("sara@example.org")
        open(IxvarioScreen())
        kit.tap("Reject")
        kit.tapLast("Confirm")
        shows("Something went wrong")
        // The refused reject leaves the stored status unchanged.
        assertEquals("open", request("1").getString("status"))
    }
}
