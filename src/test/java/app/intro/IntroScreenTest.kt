/*
 * Checks the intro at a fixed screen size with skipIntro false, together with the onboarding flag
 * in default preferences that finishing it sets. The second test removes the intro pages from the
 * stub store so the first load fails. It then puts back the same list, emptied, so the Retry loads
 * zero pages.
 */
package app.intro

import app.compose.extensions.getIsOnboardingShown
import app.login.LoginSelectionScreen
import app.util.defaultPreferences
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The intro: finishing it sets the flag that skips it from then on; no pages finish it at once. */
@Config(qualifiers = "w360dp-h800dp")
class IntroScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    @Test
    fun finishingThePagesSetsTheFlag() {
        start(skipIntro = false)
        shows("Welcome")
        kit.tap("Next")
        shows("Stay informed")
        kit.tap("Next")
        // The flag stays unset until Finish is tapped on the last page.
        assertFalse(app.defaultPreferences.getIsOnboardingShown())
        kit.tap("Finish")
        assertTrue(app.defaultPreferences.getIsOnboardingShown())
        assertTrue(top is LoginSelectionScreen)
    }

    @Test
    fun aFailedLoadOffersARetryAndNoPagesFinishAtOnce() {
        // remove returns the stored list, which is kept so the same object can be emptied and put
        // back.
        val pages = backend.store.data.remove("introScreens")!!
        start(skipIntro = false)
        assertTrue(top is IntroScreen)
        shows("Could not load", "Retry")
        @Suppress("UNCHECKED_CAST") (pages as MutableList<JSONObject>).clear()
        backend.store.data["introScreens"] = pages
        kit.tap("Retry")
        // With zero pages the intro finishes at once: it goes on to login and sets the flag.
        assertTrue(top is LoginSelectionScreen)
        assertTrue(app.defaultPreferences.getIsOnboardingShown())
    }
}
