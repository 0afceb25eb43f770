package dating

import app.more.MoreMenuScreen
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** D5: the own dating profile and its settings: pause, then delete the profile, which leaves dating for More. */
class DatingProfileScreenTest : AppTest() {
    private fun mine() = backend.store.collection("dating/profiles")!!.firstOrNull { it.optString("_owner") == "1" }

    @Test
    fun theProfileIsPausedAndDeletedInTheSettings() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
        kit.tap("My profile")
        shows("Board member who likes sailing.")
        kit.tapShownIcon(2)
        kit.tap("Pause dating")
        assertTrue(mine()!!.getBoolean("isPaused"))
        kit.tap("Delete dating profile")
        kit.tapLast("Delete")
        assertNull(mine())
        kit.tapLast("OK")
        assertTrue(current is MoreMenuScreen)
    }
}
