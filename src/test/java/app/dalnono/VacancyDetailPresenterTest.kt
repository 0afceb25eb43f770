/*
 * Opens a vacancy from the job market as a chosen member and checks what the poster and an
 * applicant each see and can do. openVacancy first marks the onboarding as shown and empties
 * survey 1's pending list, so neither one interrupts the walk through More, Association and Job
 * market. Both changes are made before startAsMember, so they hold from the start. The applicant
 * test changes a stored title after loading, so it can tell when the list was fetched again.
 */
package app.dalnono

import app.compose.extensions.setIsPriviRiaOnboardingShown
import app.util.defaultPreferences
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** A vacancy's detail: the poster sees its applicants, an applicant withdraws her response. */
class VacancyDetailPresenterTest : AppTest() {
    private fun openVacancy(email: String, title: String) {
        app.defaultPreferences.setIsPriviRiaOnboardingShown(true)
        backend.store.find("surveys", "1")!!.put("_pendingFor", JSONArray())
        startAsMember(email)
        kit.tap("More")
        kit.scroll("Association")
        kit.tap("Association")
        kit.scroll("Job market")
        kit.tap("Job market")
        kit.tap(title)
        assertTrue(current is VacancyDetailPresenter)
    }

    @Test
    fun thePosterSeesTheApplicants() {
        openVacancy("jan@example.org", "Bar staff wanted")
        shows("We look for bar staff for Friday nights.")
        kit.tap("Applicants")
        // the rows' dates take the first date formatting of the run (slow under Robolectric)
        val end = System.currentTimeMillis() + 60_000
        // Keeps settling until the applicant's name shows or a minute has passed; shows then fails
        // if the name never came.
        while (!kit.screen().contains("Anna Bakker") && System.currentTimeMillis() < end) kit.settle()
        shows("Anna Bakker", "I worked behind a bar for years.")
    }

    @Test
    fun anApplicantWithdrawsHerResponse() {
        openVacancy("sara@example.org", "Tax internship")
        // The title changes only in the store after the list was loaded, so seeing the new title
        // proves the list was reloaded.
        backend.store.find("priviria/vacancies", "1")!!.put("title", "Bar staff still wanted")
        kit.tapShownIcon(2)
        kit.tapLast("Delete")
        // No stored chat for vacancy 3 remains after the delete.
        assertFalse(backend.store.collection("priviria/chats")!!.any { it.optString("vacancyId") == "3" })
        assertFalse(current is VacancyDetailPresenter)
        // the vacancies reload
        shows("Bar staff still wanted")
    }
}
