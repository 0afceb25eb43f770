package app.freshmen

import app.core.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The house admin's freshmen list, favourites first, and a freshman's detail, marked a favourite; a freshman edits her introduction. */
@Config(qualifiers = "w360dp-h800dp")
class GuestListScreenTest : AppTest() {
    @Test
    fun theListShowsFavouritesFirstAndOpensAFreshman() {
        startAsMember()
        openNormezo()
        kit.tap("Guest list")
        shows("Favourites", "Sara Visser", "Lisa de Boer", "Mohammed El Amrani")
        kit.tap("Lisa de Boer")
        kit.scroll("Plays the cello.")
        shows("Plays the cello.")
        kit.tapShownIcon(-1) // the favourite button
        assertTrue(backend.store.find("normezo/freshmen", "202")!!.getJSONArray("_favoriteOf").toString() == "[\"1\"]")
    }

    @Test
    fun aFreshmanEditsHerIntroductionOnHerOwnPage() {
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        openNormezo()
        kit.tap("Profile")
        shows("Loves cycling and board games.")
        kit.tapBelow("Introduction") // the edit icon beside it
        kit.type("Introduction", "Plays chess on Sundays.")
        kit.tap("Save")
        shows("Plays chess on Sundays.")
        assertEquals("Plays chess on Sundays.", backend.store.find("normezo/freshmen", "201")!!.getString("introduction"))
    }
}
