/*
 * Checks what the Dating entry opens depending on the member's stored dating profile. Each test
 * changes the profile before startAsMember, so the app reads the changed state. openDating only
 * navigates and needs an app that is already started.
 */
package app.dating2

import app.dating.DatingIntroScreen
import app.dating.profile.DatingProfileEditScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The dating gate: an unpublished profile gets the intro, none a notice (a published one: DatingSwipeScreenTest). */
class DatingProfileScreenTest : AppTest() {
    private fun openDating() {
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
    }

    @Test
    fun anUnpublishedProfileGetsTheIntroThenTheProfileForm() {
        backend.store.find("dating/profiles", "21")!!.put("isPublished", false)
        startAsMember()
        openDating()
        assertTrue(current is DatingIntroScreen)
        shows("Meet other members of the association.")
        kit.tap("Next")
        kit.tap("Finish")
        assertTrue(current is DatingProfileEditScreen)
    }

    @Test
    fun withoutADatingProfileTheGateShowsANoticeAndCloses() {
        // Removing every profile owned by user 1 leaves the member without a dating profile.
        backend.store.collection("dating/profiles")!!.removeIf { it.optString("_owner") == "1" }
        startAsMember()
        openDating()
        shows("Dating is not available for you.")
        kit.tap("OK")
        // After OK the gate is no longer the current screen.
        assertFalse(current is DatingProfileScreen)
    }
}
