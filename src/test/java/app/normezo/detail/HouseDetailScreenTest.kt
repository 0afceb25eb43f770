package app.normezo.detail

import app.alerts.NotificationScreenModel
import app.compose.extensions.setIsNormezoOnboardingShown
import app.util.defaultPreferences
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** N8: the houses list, a house's detail with its members, and marking it a favourite. */
@Config(qualifiers = "w360dp-h800dp")
class HouseDetailScreenTest : AppTest() {
    @Test
    fun aHouseShowsItsMembersAndBecomesAFavourite() {
        startAsMember()
        app.defaultPreferences.setIsNormezoOnboardingShown(true)
        open(NotificationScreenModel())
        shows("De Zwaan", "Het Anker", "Gastenverblijf Oost")
        kit.tap("De Zwaan")
        shows("Twelve rooms by the canal.", "Rooms", "Sara Visser")
        kit.tapShownIcon(-1) // the favourite button
        assertTrue(backend.store.find("normezo/houses", "1")!!.getBoolean("isFavorite"))
    }
}
