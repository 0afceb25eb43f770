package app.freshmen

import app.alerts.NotificationScreenModel
import app.compose.extensions.setIsNormezoOnboardingShown
import app.util.defaultPreferences
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** N10: the house admin's freshmen list, favourites first, and a freshman's detail, marked a favourite. */
@Config(qualifiers = "w360dp-h800dp")
class GuestListScreenTest : AppTest() {
    @Test
    fun theListShowsFavouritesFirstAndOpensAFreshman() {
        startAsMember()
        app.defaultPreferences.setIsNormezoOnboardingShown(true)
        open(NotificationScreenModel())
        kit.tap("Guest list")
        shows("Favourites", "Sara Visser", "Lisa de Boer", "Mohammed El Amrani")
        kit.tap("Lisa de Boer")
        kit.scroll("Plays the cello.")
        shows("Plays the cello.")
        kit.tapShownIcon(-1) // the favourite button
        assertTrue(backend.store.find("normezo/freshmen", "202")!!.getJSONArray("_favoriteOf").toString() == "[\"1\"]")
    }
}
