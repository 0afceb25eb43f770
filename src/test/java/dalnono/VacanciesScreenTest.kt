package dalnono

import app.compose.extensions.setIsPriviRiaOnboardingShown
import app.util.defaultPreferences
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** All vacancies with the category filter, the own vacancies, the applications and the info page. */
class VacanciesScreenTest : AppTest() {
    private fun openJobMarket(email: String) {
        app.defaultPreferences.setIsPriviRiaOnboardingShown(true)
        backend.store.find("surveys", "1")!!.put("_pendingFor", JSONArray())
        startAsMember(email)
        kit.tap("More")
        kit.scroll("Association")
        kit.tap("Association")
        kit.scroll("Job market")
        kit.tap("Job market")
        assertTrue(current is VacanciesScreen)
    }

    @Test
    fun aPosterSeesAllVacanciesFiltersThemAndHisOwn() {
        openJobMarket("jan@example.org")
        shows("Bar staff wanted", "Tax internship")
        kit.tapShownIcon(2) // the filter button, after back
        kit.tap("Rooms")
        kit.tapLast("Apply")
        shows("Room available")
        assertTrue(!kit.screen().contains("Tax internship"))
        kit.tap("My vacancies")
        shows("Bar staff wanted", "Room available")
        assertTrue(!kit.screen().contains("Tax internship"))
    }

    @Test
    fun aMemberSeesHerApplications() {
        openJobMarket("sara@example.org")
        kit.tap("Chats")
        // the rows follow once the first dates are parsed, which takes a while under Robolectric
        (1..40).firstOrNull { kit.settle(); Thread.sleep(250); "Tax internship" in kit.screen() }
        shows("Tax internship", "Is the internship still open?")
    }
}
