package app.normezo.event

import app.alerts.NotificationScreenModel
import app.compose.extensions.setIsNormezoOnboardingShown
import app.core.UserRole
import app.util.defaultPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** N3: a freshman registers for a house's event and unregisters again. */
@Config(qualifiers = "w360dp-h800dp")
class EventScreenTest : AppTest() {
    private fun registrants() = backend.store.find("normezo/events", "102")!!.getJSONArray("_registrations").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("user") } }

    @Test
    fun aFreshmanRegistersAndUnregisters() {
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        // the registration weeks come before the check-in week
        (backend.store.data["_g4/access"] as JSONObject).getJSONObject("2").put("checkingInForEventsEnabled", false)
        app.defaultPreferences.setIsNormezoOnboardingShown(true)
        open(NotificationScreenModel())
        kit.tap("Events")
        kit.tap("Pub quiz")
        kit.tap("Register")
        kit.tapLast("Register")
        shows("You are registered for this event.")
        assertEquals(listOf("202", "201"), registrants())
        kit.tap("OK")
        kit.tap("Unregister")
        kit.tapLast("Unregister")
        assertEquals(listOf("202"), registrants())
    }
}
