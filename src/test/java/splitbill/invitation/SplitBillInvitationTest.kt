/*
 * Opens the pending Ski trip invitation from the Split bill list and checks both answers against
 * group 2 in the stub backend. The me helper finds user 1's entry in that group's _members array,
 * whose status and cardNumber show what the app sent.
 */
package splitbill.invitation

import app.splitbill.group.SplitBillGroupDetailScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import splitbill.SplitBillScreen
import testkit.AppTest

/** Split bill invitations: an invitation from the groups list, accepted with a card or rejected. */
class SplitBillInvitationTest : AppTest() {
    private fun me(): JSONObject = backend.store.find("splitBill/groups", "2")!!.getJSONArray("_members")
        .let { a -> (0 until a.length()).map(a::getJSONObject) }.first { it.getString("userId") == "1" }

    private fun openInvitation() {
        startAsMember()
        kit.tap("Profile")
        kit.scroll("Split bill")
        kit.tap("Split bill")
        kit.tap("Ski trip")
        assertTrue(current is SplitBillInvitationScreen)
        shows("Ski trip", "Costs of the ski trip in February.", "Sara Visser")
    }

    @Test
    fun anInvitationAcceptedWithACardAndTheTermsOpensTheGroup() {
        openInvitation()
        kit.scroll("I accept the terms")
        kit.tapBelow("Member card")
        kit.tap("6001000101")
        kit.tap("Submit")
        kit.tapBelow("I accept the terms")
        // The first Accept brings up a second one, and tapping the last match confirms it.
        kit.tapLast("Accept")
        kit.tapLast("Accept")
        assertEquals("accepted", me().getString("status"))
        assertEquals("6001000101", me().getString("cardNumber"))
        assertTrue(current is SplitBillGroupDetailScreen)
        shows("Costs of the ski trip in February.")
    }

    @Test
    fun aRejectedInvitationLeavesTheList() {
        openInvitation()
        kit.tap("Decline")
        // Declining works the same way: the screen's button, then the last Decline shown.
        kit.tapLast("Decline")
        assertEquals("rejected", me().getString("status"))
        assertTrue(current is SplitBillScreen)
        shows("House dinners")
        // Once rejected, the invitation is no longer listed.
        assertTrue(!kit.screen().contains("Ski trip"))
    }
}
