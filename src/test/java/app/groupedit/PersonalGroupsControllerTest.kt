package app.groupedit

import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest

/** P5 and My groups (I5): a committee with its years is added from the profile and saved; the change requests are a tab away. */
class PersonalGroupsControllerTest : AppTest() {
    @Test
    fun aCommitteeWithItsYearsIsAddedAndSaved() {
        startAsMember()
        kit.tap("Profile tab")
        kit.tap("Profile subtitle")
        kit.tap("Change requests tab")
        shows("Het Anker")
        kit.tap("Edit page tab")
        kit.tap("Activities committee")
        kit.tap("Media committee")
        kit.type("Start year", "2024")
        kit.tap("Button create mode")
        kit.back()
        shows("Media committee (From 2024)")
        kit.tapShown("Save")
        kit.tapLast("Confirm changes")
        val media = backend.store.find("committee", "4")!!
        assertEquals("[\"2\",\"1\"]", media.getJSONArray("_members").toString())
        assertEquals(2024, media.getJSONObject("_years").getJSONObject("1").getInt("startYear"))
    }
}
