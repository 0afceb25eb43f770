package app.belrarex.events

import org.junit.Assert.assertFalse
import org.junit.Test
import testkit.AppTest

/** The programme's pages: all events with the filter sheet, my events (after a login from there), information. */
class BelraRexProgramScreenTest : AppTest() {
    @Test
    fun theProgrammeFiltersAllEventsAndShowsMyEventsAndTheInformation() {
        start()
        kit.scroll("Continue")
        kit.tap("Continue")
        kit.tap("Programme")
        // my events ask for a login, and show the user's events once back from it
        kit.tap("My events")
        kit.tapLast("Log in")
        kit.type("Username", "tom@example.org")
        kit.type("Password", "intro123")
        kit.tap("I accept the Privacy statement")
        kit.scroll("Login")
        kit.tap("Login")
        shows("Canal tour", "House dinner")
        kit.tap("All events")
        shows("Canal tour", "Football tournament")
        kit.tapShownIcon(2) // the top bar's filter icon, after back, opens the sheet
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
