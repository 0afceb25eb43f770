package app.bulletin

import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest

/** The bulletins of one group: the bulletin tab of the group's detail lists what it posted; a reaction is sent; its add button opens the form as the group. */
class BulletinViewModelTest : AppTest() {
    @Test
    fun aGroupsBulletinTabListsItsBulletins() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        kit.tap("Committees")
        kit.tap("Activities committee")
        kit.tap("Bulletin board")
        shows("Volunteers wanted", "Activities committee 16 December 2025")
        kit.tap("Like")
        val reactions = backend.store.find("bulletin", "1")!!.getJSONArray("_reactions")
        assertEquals("like", (0 until reactions.length()).map { reactions.getJSONObject(it) }.single { it.optInt("user") == 1 }.getString("type"))
        shows("Like")
        // the add button posts a bulletin as the group
        kit.tapShownIcon(-1)
        shows("New bulletin", "Sender", "Activities committee")
    }
}
