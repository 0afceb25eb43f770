package app.events.checkin

import app.alerts.NotificationScreenModel
import app.compose.extensions.setIsNormezoOnboardingShown
import app.util.defaultPreferences
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** N5: the house admin shows a running event's check-in code and the freshmen checked in so far. */
@Config(qualifiers = "w360dp-h800dp")
class CheckInQrCodeScreenTest : AppTest() {
    @Test
    fun theAdminShowsTheCodeAndTheCheckIns() {
        startAsMember()
        app.defaultPreferences.setIsNormezoOnboardingShown(true)
        open(NotificationScreenModel())
        kit.tap("Events")
        kit.tap("Welcome drinks")
        kit.tap("Show check-in QR code")
        shows("Mohammed El Amrani")
        assertFalse(kit.screen().contains("Lisa de Boer"))
    }
}
