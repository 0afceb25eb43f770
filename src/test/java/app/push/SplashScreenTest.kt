/*
 * Edits the appversion object in the test backend's store before start, so the splash screen's
 * version check sees a newer build. The top and version getters are read again on each access, so
 * they reflect the navigator and the store at the moment of each assertion.
 */
package app.push

import app.login.LoginSelectionScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The startup's version check: an optional update can be skipped, a forced one only leads to the store. */
class SplashScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()
    private val version get() = backend.store.data["appversion"] as JSONObject

    @Test
    fun anOptionalUpdateCanBeSkipped() {
        // Raising only latestBuildVersion gives the dialog that still offers Skip.
        version.put("latestBuildVersion", 2)
        start()
        assertTrue(top is SplashScreen)
        shows("Update available", "A new version of the app is available.", "Skip")
        kit.tap("Skip")
        assertTrue("$top", top is LoginSelectionScreen)
    }

    @Test
    fun aForcedUpdateOnlyLeadsToTheStore() {
        version.put("latestBuildVersion", 2).put("minimumBuildVersion", 2).put("dialogTitle", "New version")
        start()
        shows("New version", "A new version of the app is available.")
        assertFalse(kit.screen().contains("Skip"))
        kit.tap("Update")
        // Update fires an intent whose data is the stored appStoreUrl, and the splash screen stays
        // on top because this dialog offers no way forward.
        assertEquals(version.getString("appStoreUrl"), kit.intents().last().data.toString())
        assertTrue(top is SplashScreen)
    }
}
