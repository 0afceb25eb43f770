package app.groupedit

import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest

/** My groups: a committee with its years is added from the profile and saved; the change requests are a tab away. */
class PersonalGroupsControllerTest : AppTest() {
    @Test
    fun aCommitteeWithItsYearsIsAddedAndSaved() {
        startAsMember()
        kit.tap("Profile")
        kit.tap("Edit groups")
        kit.tap("Requests")
        shows("Het Anker")
        kit.tap("Edit")
        kit.tap("Activities committee")
        kit.tap("Media committee")
        kit.type("Start year", "2024")
        kit.tap("Add")
        kit.back()
        shows("Media committee (From 2024)")
        kit.tap("Save")
        kit.tapLast("Save")
        val media = backend.store.find("committee", "4")!!
        assertEquals("[\"2\",\"1\"]", media.getJSONArray("_members").toString())
        assertEquals(2024, media.getJSONObject("_years").getJSONObject("1").getInt("startYear"))
    }
}
