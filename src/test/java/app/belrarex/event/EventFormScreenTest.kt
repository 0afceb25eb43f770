package app.belrarex.event

import alnotix.EventDayOption
import app.belrarex.EventDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** A house admin creates an intro-week event for the house, edits it and deletes it. */
@Config(qualifiers = "w360dp-h800dp")
class EventFormScreenTest : AppTest() {
    private fun event(title: String) = backend.store.collection("belrarex/events")!!.firstOrNull { it.optString("title") == title }

    private fun openHouse() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Intro week")
        kit.tap("Intro week")
        kit.scroll("Houses")
        kit.tap("Houses")
        kit.tap("Huize Kraai")
    }

    private fun firstDay() = EventDayOption(backend.store.collection("belrarex/events/dayOptions")!![0]).title

    /** Picks the day, the block and the times in the form's dropdowns (the first empty one each time). */
    private fun pickTimes(day: String, block: String, start: String, end: String) {
        for (option in listOf(day, block, start, end)) {
            kit.scroll("Choose")
            kit.tap("Choose")
            kit.tap(option)
        }
    }

    @Test
    fun theAdminCreatesEditsAndDeletesAnEvent() {
        openHouse()
        kit.tap("Create event")
        assertTrue(current is EventFormScreen)
        kit.type("Title *", "Pancake party")
        pickTimes(firstDay(), "10:00 - 12:00", "10:30", "11:30")
        kit.tapLast("Create event")
        val created = event("Pancake party")!!
        assertEquals("1", created.getString("_house"))
        assertEquals("10:30", created.getString("startTime"))

        kit.tap("House events")
        kit.tap("Pancake party")
        assertTrue(current is EventDetailScreen)
        kit.tapShownIcon(-1) // the edit button
        assertTrue(current is EventEditScreen)
        shows("Edit event", "Pancake party")
        kit.type("Title *", "Pancake brunch")
        kit.tap("Save")
        assertEquals("Pancake brunch", created.getString("title"))
        shows("Pancake brunch")

        kit.tapShownIcon(-1)
        kit.tapShownIcon(2) // the delete button in the form's top bar
        kit.tapLast("Delete")
        assertNull(event("Pancake brunch"))
        // the deleted event's detail closes with the form
        assertFalse(current is EventDetailScreen)
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        openHouse()
        kit.tap("Create event")
        kit.type("Title *", "Pancake party")
        pickTimes(firstDay(), "10:00 - 12:00", "11:30", "10:30")
        kit.tapLast("Create event")
        shows("The end time must be after the start time.")
        assertNull(event("Pancake party"))
    }
}
