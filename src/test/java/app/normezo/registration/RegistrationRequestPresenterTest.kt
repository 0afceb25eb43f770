package app.normezo.registration

import app.alerts.NotificationScreenModel
import app.compose.extensions.setIsNormezoOnboardingShown
import app.util.defaultPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** N4: the house admin sees an event's registrations and approves a pending one. */
@Config(qualifiers = "w360dp-h800dp")
class RegistrationRequestPresenterTest : AppTest() {
    @Test
    fun theAdminApprovesAPendingRegistration() {
        startAsMember()
        app.defaultPreferences.setIsNormezoOnboardingShown(true)
        open(NotificationScreenModel())
        kit.tap("Events")
        kit.tap("Welcome drinks")
        shows("Pending", "Lisa de Boer")
        kit.tap("Lisa de Boer")
        kit.tap("Approve")
        kit.tapLast("Approve")
        val regs = backend.store.find("normezo/events", "101")!!.getJSONArray("_registrations")
        assertEquals("accepted", (0 until regs.length()).map(regs::getJSONObject).first { it.getString("user") == "202" }.getString("status"))
    }
}
