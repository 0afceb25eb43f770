package app.belrarex.events

import app.core.UserRole
import org.junit.Assert.assertFalse
import org.junit.Test
import testkit.AppTest

/** B2: the programme's pages: all events with the filter sheet, my events, information. */
class BelraRexProgramScreenTest : AppTest() {
    @Test
    fun theProgrammeFiltersAllEventsAndShowsMyEventsAndTheInformation() {
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        kit.tap("Programme")
        val programme = activity.navigator.getTopScreen() as BelraRexProgramScreen
        shows("Canal tour", "Football tournament")
        // the top bar's filter icon (it has no text to tap) opens the sheet
        activity.runOnUiThread { (programme.tabs[0] as BelraRexProgramAllEventsPage).filters.expand() }
        kit.settle()
        kit.tapLast("Sport") // in the sheet, below the list that names "sports"
        kit.tap("Apply")
        shows("Football tournament")
        assertFalse(kit.screen().contains("Canal tour"))

        kit.tap("My events")
        shows("Canal tour", "House dinner")
        assertFalse(kit.screen().contains("Football tournament"))
        kit.tap("Information")
        shows("Register for the activities you like")
    }
}
