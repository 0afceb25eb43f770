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
        shows("Canal tour", "Football tournament")
        kit.tapShownIcon(2) // the top bar's filter icon, after back, opens the sheet
        kit.tapLast("Sport") // in the sheet, below the list that names "sports"
        kit.tap("Filter apply")
        shows("Football tournament")
        assertFalse(kit.screen().contains("Canal tour"))

        kit.tap("My events tab")
        shows("Canal tour", "House dinner")
        assertFalse(kit.screen().contains("Football tournament"))
        kit.tap("Events information")
        shows("Register for the activities you like")
    }
}
