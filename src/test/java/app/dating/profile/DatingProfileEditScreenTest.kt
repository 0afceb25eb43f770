package app.dating.profile

import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest

/** The own dating profile is edited and saved with its photos kept; without a profile picture it is incomplete. */
class DatingProfileEditScreenTest : AppTest() {
    private val mine get() = backend.store.find("dating/profiles", "21")!!

    private fun openEdit() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
        kit.tap("My profile")
        kit.tapShownIcon(-1)
        shows("Edit profile", "Board member who likes sailing.")
    }

    @Test
    fun theDescriptionIsChangedAndSaved() {
        openEdit()
        kit.type("About you", "Sailing and chess.")
        kit.tap("Save")
        assertEquals("Sailing and chess.", mine.getString("description"))
        assertEquals("g2", mine.getJSONObject("identifiesAs").getString("id"))
        assertEquals(1, mine.getJSONArray("media").length())
        // back on the own profile in the dating tabs, which shows the change
        shows("Sailing and chess.", "My profile")
    }

    @Test
    fun withoutAProfilePictureTheProfileIsIncomplete() {
        mine.put("image", "")
        openEdit()
        kit.type("About you", "Sailing and chess.")
        kit.tap("Save")
        shows("Fill in all required fields.")
        assertEquals("Board member who likes sailing.", mine.getString("description"))
    }
}
