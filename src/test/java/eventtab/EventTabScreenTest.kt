/*
 * Checks the events tab on a fixed 360 by 800 dp screen: the full list, the house check-in view
 * that narrows it to the admin's house, and the category filter dialog.
 */
package eventtab

import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The events tab of the freshmen and houses part: all events, and a house admin's events to check in. */
@Config(qualifiers = "w360dp-h800dp")
class EventTabScreenTest : AppTest() {
    @Test
    fun theAdminSeesAllEventsThenHisHousesEvents() {
        startAsMember()
        openNormezo()
        kit.tap("Events")
        shows("Welcome drinks", "Pub quiz", "Sports afternoon")
        kit.tap("House check-in")
        shows("Welcome drinks", "Sports afternoon")
        assertFalse(kit.screen().contains("Pub quiz"))
    }

    @Test
    fun theFilterShowsOnlyTheChosenCategory() {
        startAsMember()
        openNormezo()
        kit.tap("Events")
        // The third shown icon in this layout, counted from zero, opens the filter dialog.
        kit.tapShownIcon(2)
        shows("Filter", "Party", "Culture")
        kit.tap("Sport")
        kit.tap("Apply")
        shows("Sports afternoon")
        assertFalse(kit.screen().contains("Welcome drinks"))
        assertFalse(kit.screen().contains("Pub quiz"))
    }
}
