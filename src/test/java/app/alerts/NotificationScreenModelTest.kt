/*
 * Opens the freshmen and houses part through NotificationScreenModel and checks which screens end
 * up on the navigator's stack. Some cases also check the saved onboarding flag. The member, or an
 * alumnus for the denied case, is signed in before the model is opened.
 */
package app.alerts

import app.bottomnav.BottomBarFragment
import app.compose.extensions.getIsNormezoOnboardingShown
import app.core.UserRole
import app.home.screens.HomeTabsScreen
import app.normezo.event.EventScreen
import app.normezo.onboarding.NormezoOnboardingScreen
import app.util.defaultPreferences
import nl.fentevex.base.notifications.FirebaseMessage
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The freshmen and houses entry: onboarding once, then the home tabs; a push opens its event; no access, no entry. */
class NotificationScreenModelTest : AppTest() {
    /**
     * The tests read the reversed stack's last element as the screen on top, and the element
     * before it as the screen beneath.
     */
    private val stack get() = activity.navigator.screenStack2.reversed()

    @Test
    fun theFirstEntryShowsTheOnboardingThenTheHomeTabs() {
        startAsMember()
        open(NotificationScreenModel())
        assertTrue(stack.last() is NormezoOnboardingScreen)
        kit.tap("Next")
        kit.tap("Finish")
        assertTrue(stack.last() is HomeTabsScreen)
        // Finishing the onboarding is stored in the default preferences, which is what limits it
        // to the first entry.
        assertTrue(app.defaultPreferences.getIsNormezoOnboardingShown())
        // back leaves the part for the member's tabs
        kit.back()
        // Leaving the part returns to the member's bottom-bar tabs.
        assertTrue(stack.last() is BottomBarFragment)
    }

    @Test
    fun aRegistrationPushOpensItsEventOverTheEventsTab() {
        startAsMember()
        // A push of type normezoNewEventRegistration for item 101 must land on that event, whose
        // title in the fixtures is Welcome drinks.
        open(NotificationScreenModel(FirebaseMessage.fromJson(JSONObject().put("type", "normezoNewEventRegistration").put("itemId", "101"))))
        assertTrue(stack.last() is EventScreen)
        // The event is placed directly over the home tabs rather than replacing them.
        assertTrue(stack[stack.size - 2] is HomeTabsScreen)
        shows("Welcome drinks")
    }

    @Test
    fun withoutAccessTheAlertLeavesThePart() {
        // An alumnus lacks access to this part, so the model shows the denial alert instead of
        // entering it.
        signIn("anna@example.org", "alumnus123", UserRole.Alumnus)
        start()
        open(NotificationScreenModel())
        shows("Access denied")
        kit.tap("OK")
        assertTrue(stack.last() is BottomBarFragment)
    }
}
