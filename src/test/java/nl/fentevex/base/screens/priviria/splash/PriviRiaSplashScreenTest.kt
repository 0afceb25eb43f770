package nl.fentevex.base.screens.priviria.splash

import app.compose.extensions.getIsPriviRiaOnboardingShown
import app.dalnono.VacancyDetailPresenter
import app.more.MoreMenuScreen
import app.priviria.PriviRiaIntroScreen
import app.util.defaultPreferences
import dalnono.VacanciesScreen
import nl.fentevex.base.notifications.FirebaseMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The job market entry: the intro on the first entry, then the vacancies, and back to More; a chat push opens its vacancy. */
class PriviRiaSplashScreenTest : AppTest() {
    private val stack get() = activity.navigator.screenStack2.reversed()

    @Test
    fun theFirstEntryShowsTheIntroThenTheVacanciesAndBackGoesToMore() {
        startAsMember()
        kit.tap("More")
        // as the More menu opens it: over the tabs
        open(PriviRiaSplashScreen())
        assertTrue(stack.last() is PriviRiaIntroScreen)
        shows("Find a job or a room offered by members.")
        kit.tap("Next")
        kit.tap("Finish")
        assertTrue(stack.last() is VacanciesScreen)
        assertTrue(app.defaultPreferences.getIsPriviRiaOnboardingShown())
        kit.back()
        assertTrue(current is MoreMenuScreen)
    }

    @Test
    fun aChatPushOpensItsVacancyOverTheVacancies() {
        startAsMember()
        open(PriviRiaSplashScreen(FirebaseMessage.fromJson(JSONObject().put("type", "priviRiaVacancyChatMessageReceived").put("vacancyId", "1"))))
        assertTrue(stack[1] is VacanciesScreen)
        assertTrue(stack.last() is VacancyDetailPresenter)
        assertEquals(3, stack.size) // the tabs, then what the splash loaded in its place
        shows("Bar staff wanted")
    }
}
