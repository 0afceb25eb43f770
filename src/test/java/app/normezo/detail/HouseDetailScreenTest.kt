package app.normezo.detail

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import app.events.EventDayOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest

/** The houses list, a house's detail with its members, and marking it a favourite, which the list then shows first; the filter; my house's events. */
@Config(qualifiers = "w360dp-h800dp")
class HouseDetailScreenTest : AppTest() {
    private fun openHouses() {
        startAsMember()
        openNormezo()
    }

    /** The favourite button (the floating button, the lowest) as the screen draws it. */
    private fun favouriteButton(): Bitmap {
        val b = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).fetchSemanticsNodes().maxBy { it.boundsInWindow.bottom }.boundsInWindow
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return Bitmap.createBitmap(screen, b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the favourite mark is drawn
    fun aHouseShowsItsMembersAndBecomesAFavourite() {
        startAsMember("sara@example.org") // a freshman: the favourite button is hers
        openNormezo()
        shows("De Zwaan", "Het Anker", "Gastenverblijf Oost")
        kit.tap("De Zwaan")
        shows("Twelve rooms by the canal.", "Rooms", "Sara Visser")
        kit.back()
        kit.tap("Het Anker")
        val outline = favouriteButton()
        kit.tapShownIcon(-1) // the favourite button
        assertTrue(backend.store.find("normezo/houses", "2")!!.getBoolean("isFavorite"))
        assertFalse("the favourite mark looks the same once the house is a favourite", outline.sameAs(favouriteButton()))
        kit.back()
        assertTrue(backend.requests.contains("GET /api/normezo/houses/favorites"))
        assertEquals("Het Anker shows among the favourites, above all houses", 2, kit.screen().split("Het Anker").size - 1)
    }

    @Test
    fun theFilterShowsTheChosenCategory() {
        openHouses()
        kit.tapShownIcon(2) // the filter button, after back
        kit.tap("Guest houses")
        kit.tap("Apply")
        shows("Gastenverblijf Oost")
        assertFalse(kit.screen().contains("De Zwaan"))
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // the three events fill more than the window
    fun myHouseOffersANewEvent() {
        openHouses()
        kit.tap("My house")
        kit.tap("Events") // the house's events page, above the bottom bar's tab
        kit.tapShownIcon(-1) // the add button
        shows("Create event")
        kit.type("Title *", "Pancake party")
        val day = EventDayOption(backend.store.collection("normezo/events/dayOptions")!![0]).title
        for (option in listOf(day, "10:00 - 12:00", "10:30", "11:30")) {
            kit.scroll("Choose")
            kit.tap("Choose") // the first empty picker
            kit.tap(option)
        }
        kit.tapLast("Create event")
        kit.scroll("Pancake party")
        // the list loads once more after the create, and no page past the last
        assertEquals(2, backend.requests.count { it == "GET /api/normezo/houses/1/events" })
        kit.scroll("Sports afternoon") // two days later: the new event stands above it
        val screen = kit.screen()
        assertTrue("the events are listed by day", screen.indexOf("Pancake party") in 0 until screen.indexOf("Sports afternoon"))
    }

    @Test
    fun anEditOfAHouseShowsInTheListOnReturn() {
        openHouses() // Jan is De Zwaan's admin
        kit.tap("De Zwaan")
        kit.tapShownIcon(-1) // the edit button
        kit.tap("This house is full")
        kit.tap("Save")
        assertTrue(backend.store.find("normezo/houses", "1")!!.getBoolean("isFull"))
        kit.back()
        assertEquals("De Zwaan shows as full beside Het Anker", 2, kit.screen().split("Full").size - 1)
    }
}
