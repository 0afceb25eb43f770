package splitbill

import app.splitbill.group.SplitBillGroupDetailScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import splitbill.creategroup.CreateGroupScreen
import testkit.AppTest

/** Split bill (T1): the groups from the profile, a group's members and transactions, leaving it, creating a group. */
class SplitBillTest : AppTest() {
    private fun member(group: Int, user: String): JSONObject = backend.store.find("splitBill/groups", "$group")!!.getJSONArray("_members")
        .let { a -> (0 until a.length()).map(a::getJSONObject) }.first { it.getString("userId") == user }

    private fun openGroups() {
        startAsMember()
        kit.tap("Profile tab")
        kit.scroll("Split bill")
        kit.tap("Split bill")
        assertTrue(current is SplitBillScreen)
    }

    @Test
    fun aGroupShowsItsMembersAndTransactionsAndLeavingItTakesItOffTheList() {
        openGroups()
        shows("Split bill group list title active", "House dinners", "Split bill group list title invited", "Ski trip")
        assertFalse(kit.screen().contains("Old committee"))
        kit.tap("House dinners")
        assertTrue(current is SplitBillGroupDetailScreen)
        shows("We split the weekly dinner.", "Jan de Vries")
        kit.scroll("Sara Visser")
        shows("Sara Visser")
        kit.tap("Transactions page tab")
        shows("Groceries", "Drinks", "€\u00a048,50")
        kit.tap("Information page tab")
        kit.scroll("Leave group")
        kit.tap("Leave group")
        kit.tap("Leave group confirm")
        assertEquals("left", member(1, "1").getString("status"))
        assertTrue(current is SplitBillScreen)
        shows("Split bill group list empty active", "Ski trip")
        assertFalse(kit.screen().contains("House dinners"))
    }

    @Test
    fun aGroupIsCreatedWithACardAndInvitedMembersOnlyWithoutAnActiveGroup() {
        openGroups()
        tapAddButton()
        shows("Active group exists")
        kit.tap("OK")
        member(1, "1").put("status", "left")
        kit.back()
        kit.tap("Split bill")
        tapAddButton()
        assertTrue(current is CreateGroupScreen)
        kit.type("Group name", "Board trip")
        kit.type("Description", "Costs of the board trip.")
        kit.scroll("Terms.")
        kit.tapBelow("Member card picker")
        shows("6001000101")
        assertFalse(kit.screen().contains("6001000102"))
        kit.tap("6001000101")
        kit.tap("Submit")
        kit.tapBelow("Terms.")
        kit.tap("Button continue")
        assertTrue(current is splitbill.creategroup2.CreateGroupScreen)
        kit.tap("Sara Visser")
        kit.tap("Button continue")
        kit.tapLast("Confirm create group")
        shows("Group created.")
        val group = backend.store.collection("splitBill/groups")!!.last()
        assertEquals("Board trip", group.getString("title"))
        assertEquals("invited", group.getJSONArray("_members").getJSONObject(1).getString("status"))
        kit.tap("OK")
        assertTrue(current is SplitBillScreen)
        shows("Board trip")
    }

    /** The list's floating add button, below the invitations. */
    private fun tapAddButton() = kit.tapBelow("Split bill group list title invited", 2)
}
