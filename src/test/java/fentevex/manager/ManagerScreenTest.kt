package fentevex.manager

import app.ixvario.changerequests.IxvarioScreen
import app.push2.PushListScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The manager menu: its items open the manager's tools; without rights the load fails. */
class ManagerScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    @Test
    fun theItemsOpenTheManagersTools() {
        startAsMember()
        // as the More menu's manager button does
        open(ManagerScreen())
        shows("Manager", "Post news", "Manage groups")
        kit.tap("Send a push message")
        assertTrue(top is PushListScreen)
        kit.back()
        kit.tap("Review group change requests")
        assertTrue(top is IxvarioScreen)
    }

    @Test
    fun aMemberWithoutManagerRightsGetsTheRetryAlert() {
        startAsMember("sara@example.org")
        open(ManagerScreen())
        shows("The list could not be loaded.", "Retry")
    }
}
