package app.ixvario.houses

import android.view.View
import app.ixvario.detail.ItemDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The houses as a list and on the map (the map renderer is a stand-in here), each leading to its detail. */
class HouseMapItemScreenTest : AppTest() {
    private fun views(text: String, flags: Int) = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, flags) }

    @Test
    fun theHousesShowAsAListAndOnTheMap() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        kit.tap("Houses")
        assertTrue(current is HouseMapItemScreen)
        shows("De Kroon Oudegracht 10", "Het Anker", "Villa Zon")
        kit.tap("Switch to map")
        // the map stand-in's markers are views described by their point; tapping one shows its info window
        val markers = views("marker", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        assertEquals(3, markers.size)
        markers.single { "5.123" in it.contentDescription }.performClick()
        kit.settle()
        (views("Het Anker", View.FIND_VIEWS_WITH_TEXT).single().parent as View).performClick()
        kit.settle()
        assertTrue(current is ItemDetailScreen)
        shows("Anna Bakker")
    }
}
