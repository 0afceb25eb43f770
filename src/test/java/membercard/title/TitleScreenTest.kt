/*
 * The news reached from the intro-week dashboard takes its title from the app config. The title
 * string is changed in the stub backend's config before sign-in, so the screen must read it when
 * it loads.
 */
package membercard.title

import app.core.UserRole
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The news with the configured title from the intro-week dashboard. */
class TitleScreenTest : AppTest() {

    @Test
    fun theIntroWeekNewsCarriesTheConfiguredTitle() {
        (backend.store.data["appconfig"] as JSONObject).getJSONObject("member").getJSONObject("strings").put("newsPageTitle", "Intro news")
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        kit.scroll("News")
        kit.tap("News")
        assertTrue(current is TitleScreen)
        shows("Intro news", "General assembly")
    }
}
