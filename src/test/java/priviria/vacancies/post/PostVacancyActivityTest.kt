/*
 * Drives posting and editing a job-market vacancy against the stub backend. The new vacancy's
 * category id and owner are read from the stored record. An edit must update the detail while
 * keeping the image URL it was not given. openJobMarket marks the onboarding as shown first, so
 * the intro does not come between More and the vacancies.
 */
package priviria.vacancies.post

import app.compose.extensions.setIsPriviRiaOnboardingShown
import app.util.defaultPreferences
import app.dalnono.VacancyDetailPresenter
import dalnono.VacanciesScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** A vacancy is posted with its category; the button waits for the required fields. */
class PostVacancyActivityTest : AppTest() {
    private fun openJobMarket() {
        app.defaultPreferences.setIsPriviRiaOnboardingShown(true)
        startAsMember()
        kit.tap("More")
        kit.scroll("Association")
        kit.tap("Association")
        kit.scroll("Job market")
        kit.tap("Job market")
    }

    @Test
    fun aVacancyIsPostedOnceTheRequiredFieldsAreFilled() {
        openJobMarket()
        kit.tap("+")
        assertTrue(current is PostVacancyActivity)
        // The category is picked from a list and confirmed with Submit; Internships is stored with
        // id v3 in the stub data.
        kit.tapBelow("Category")
        kit.tap("Internships")
        kit.tap("Submit")
        kit.type("Title", "Maths tutor")
        // With only the title filled in, the button stays disabled, so the description is also
        // required.
        shows("Post vacancy (disabled)")
        kit.type("Description", "Tutor first-year students twice a week.")
        kit.tapLast("Post vacancy") // the button, below the title
        val posted = backend.store.collection("priviria/vacancies")!!.first { it.optString("title") == "Maths tutor" }
        assertEquals("v3", posted.getJSONObject("category").getString("id"))
        assertEquals("1", posted.getString("_owner"))
        assertTrue(current is VacanciesScreen)
        shows("Maths tutor")
    }

    @Test
    fun anEditedVacancyShowsItsTextsAndTheDetailTheSavedOnes() {
        val picture = "${backend.rootUrl}files/intro-1"
        backend.store.find("priviria/vacancies", "1")!!.put("imageUrl", picture)
        openJobMarket()
        kit.tap("Bar staff wanted")
        kit.tapShownIcon(-1) // the edit button
        shows("Title *: [Bar staff wanted]", "Subtitle: [De Kroon]")
        kit.type("Subtitle", "Cafe De Kroon")
        kit.tapLast("Post vacancy")
        assertTrue(current is VacancyDetailPresenter)
        shows("Bar staff wanted", "Cafe De Kroon")
        assertEquals(picture, backend.store.find("priviria/vacancies", "1")!!.getString("imageUrl")) // kept: its picture was not changed
    }
}
