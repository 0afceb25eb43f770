/*
 * Drives the split-bill groups from the Profile tab against the stub backend. The member helper
 * reads one user's entry from a group's _members array in the store. That lets tests check a
 * status after leaving and set one to change what the app loads. Adding a group is refused while
 * user 1 is active in group 1, and works once that entry is set to left.
 */
package splitbill

import app.splitbill.group.SplitBillGroupDetailScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import splitbill.creategroup.CreateGroupScreen
import testkit.AppTest

/** Split bill: the groups from the profile, a group's members and transactions, leaving it, creating a group. */
class SplitBillTest : AppTest() {
    /**
     * Throws if the group is missing, through the !!, and if the user has no entry, through first.
     */
    private fun member(group: Int, user: String): JSONObject = backend.store.find("splitBill/groups", "$group")!!.getJSONArray("_members")
        .let { a -> (0 until a.length()).map(a::getJSONObject) }.first { it.getString("userId") == user }

    private fun openGroups() {
        startAsMember()
        kit.tap("Profile")
        kit.scroll("Split bill")
        kit.tap("Split bill")
        assertTrue(current is SplitBillScreen)
    }

    @Test
    fun aGroupShowsItsMembersAndTransactionsAndLeavingItTakesItOffTheList() {
        openGroups()
        shows("Active", "House dinners", "Invitations", "Ski trip")
        assertFalse(kit.screen().contains("Old committee"))
        kit.tap("House dinners")
        assertTrue(current is SplitBillGroupDetailScreen)
        shows("We split the weekly dinner.", "Jan de Vries")
        kit.scroll("Sara Visser")
        shows("Sara Visser")
        kit.tap("Transactions")
        // The amount has a non-breaking space after the euro sign, as the formatted text does.
        shows("Groceries", "Drinks", "€\u00a048,50")
        kit.tap("Information")
        kit.scroll("Leave group")
        kit.tap("Leave group")
        kit.tapLast("Leave")
        assertEquals("left", member(1, "1").getString("status"))
        assertTrue(current is SplitBillScreen)
        shows("You have no active groups", "Ski trip")
        assertFalse(kit.screen().contains("House dinners"))
    }

    @Test
    fun aGroupIsCreatedWithACardAndInvitedMembersOnlyWithoutAnActiveGroup() {
        openGroups()
        tapAddButton()
        shows("Group already active")
        kit.tap("OK")
        // Sets the leave directly in the store; going back and reopening Split bill reloads the
        // list with that change.
        member(1, "1").put("status", "left")
        kit.back()
        kit.tap("Split bill")
        tapAddButton()
        assertTrue(current is CreateGroupScreen)
        kit.type("Group name", "Board trip")
        kit.type("Description", "Costs of the board trip.")
        kit.scroll("I accept the terms")
        kit.tapBelow("Member card")
        shows("6001000101")
        // Only card 6001000101 is offered for the group.
        assertFalse(kit.screen().contains("6001000102"))
        kit.tap("6001000101")
        kit.tap("Submit")
        kit.tapBelow("I accept the terms")
        kit.tap("Continue")
        assertTrue(current is splitbill.creategroup2.CreateGroupScreen)
        kit.tap("Sara Visser")
        kit.tap("Continue")
        kit.tapLast("Create")
        shows("Your group has been created.")
        val group = backend.store.collection("splitBill/groups")!!.last()
        assertEquals("Board trip", group.getString("title"))
        // The second member entry, the one invited in this flow, is stored as invited.
        assertEquals("invited", group.getJSONArray("_members").getJSONObject(1).getString("status"))
        kit.tap("OK")
        assertTrue(current is SplitBillScreen)
        shows("Board trip")
    }

    /** The list's floating add button, below the invitations. */
    private fun tapAddButton() = kit.tapBelow("Invitations", 2)
}
