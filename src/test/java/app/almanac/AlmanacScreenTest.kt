package app.almanac

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** I4: a group admin edits the group's description in the item editor. */
class AlmanacScreenTest : AppTest() {
    @Test
    fun theAdminSavesTheGroupsDescription() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        kit.tap("Committees")
        kit.tap("Activities committee")
        // the edit icon beside the title
        kit.tapShownIcon(2)
        assertTrue(current is AlmanacScreen)
        kit.type("Description", "Plans the association's events.")
        kit.tap("Save")
        shows("The description has been saved.")
        assertEquals("Plans the association's events.", backend.store.find("committee", "1")!!.getString("description"))
    }
}
