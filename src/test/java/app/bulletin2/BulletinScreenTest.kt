/*
 * Opens the bulletin board as a member and checks its category pages, a reaction, the detail
 * screen and deletion. Each action is checked against what the fake backend store holds, including
 * a delete that the server refuses.
 */
package app.bulletin2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The bulletin board: one page per category, react, detail, delete. */
class BulletinScreenTest : AppTest() {
    private fun openBoard() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Bulletin board")
        kit.tap("Bulletin board")
    }

    @Test
    fun aCategorysBulletinsAreShownReactedToOpenedAndDeleted() {
        openBoard()
        // The board shows its category tabs and, for the first category, a bulletin with its
        // sender.
        shows("General", "For sale", "Volunteers wanted", "Activities committee")
        kit.tap("Like")
        // single() fails unless user 1 has exactly one reaction on bulletin 1.
        val mine = backend.store.find("bulletin", "1")!!.getJSONArray("_reactions").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
            .single { it.optInt("user") == 1 }
        assertEquals("like", mine.getString("type"))
        shows("Like")
        kit.tap("Volunteers wanted")
        assertTrue(current is BulletinItemDetail)
        shows("Who helps us set up the hall")
        kit.back()
        kit.tapShownIcon(2)
        kit.tapLast("Delete")
        // Deleting removes bulletin 1 from the store.
        assertNull(backend.store.find("bulletin", "1"))
        // The list then shows the category's remaining bulletin.
        shows("Keys found")
        kit.tap("For sale")
        shows("Road bike for sale")
    }

    @Test
    fun aDeleteTheServerRefusesKeepsTheBulletinAndSaysSo() {
        openBoard()
        kit.tap("For sale")
        // the manager right is withdrawn after the list was loaded
        backend.store.find("users", "1")!!.getJSONObject("permissions").put("canAccessManager", false)
        kit.tapShownIcon(2)
        kit.tapLast("Delete")
        // The refusal shows an error while the bulletin stays on screen.
        shows("Could not delete", "Road bike for sale")
        // The refused bulletin also stays in the store.
        assertNotNull(backend.store.find("bulletin", "2"))
    }
}
