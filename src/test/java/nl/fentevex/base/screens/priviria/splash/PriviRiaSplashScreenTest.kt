package nl.fentevex.base.screens.priviria.splash

import app.compose.extensions.getIsPriviRiaOnboardingShown
import app.dalnono.VacancyDetailPresenter
import app.priviria.PriviRiaIntroScreen
import app.util.defaultPreferences
import dalnono.VacanciesScreen
import nl.fentevex.base.notifications.FirebaseMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The job market entry (V5): the intro on the first entry, then the vacancies; a chat push opens its vacancy. */
class PriviRiaSplashScreenTest : AppTest() {
    private val stack get() = activity.navigator.screenStack2.reversed()

    @Test
    fun theFirstEntryShowsTheIntroThenTheVacancies() {
        startAsMember()
        open(PriviRiaSplashScreen())
        assertTrue(stack.single() is PriviRiaIntroScreen)
        shows("Find a job or a room offered by members.")
        kit.tap("Next")
        kit.tap("Finish")
        assertTrue(stack.single() is VacanciesScreen)
        assertTrue(app.defaultPreferences.getIsPriviRiaOnboardingShown())
    }

    @Test
    fun aChatPushOpensItsVacancyOverTheVacancies() {
        startAsMember()
        open(PriviRiaSplashScreen(FirebaseMessage.fromJson(JSONObject().put("type", "priviRiaVacancyChatMessageReceived").put("vacancyId", "1"))))
        assertTrue(stack.first() is VacanciesScreen)
        assertTrue(stack.last() is VacancyDetailPresenter)
        assertEquals(2, stack.size) // the splash gave its place to what it loaded
        shows("Bar staff wanted")
    }
}
