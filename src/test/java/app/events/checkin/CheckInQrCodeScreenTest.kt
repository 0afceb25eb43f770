/*
 * Checks event check-in from both sides at a fixed 360×800 dp size. In the admin test, the QR
 * screen lists only the freshmen who checked in. In the freshman test, a malformed code is scanned
 * first and then a real one. adminCode fetches that real code straight from the stub backend over
 * HTTP. The test then checks that freshman 201 is stored among event 101's check-ins.
 */
package app.events.checkin

import app.core.UserRole
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest
import java.net.URL

/** The house admin shows a running event's check-in code and the freshmen checked in so far; a freshman scans it. */
@Config(qualifiers = "w360dp-h800dp")
class CheckInQrCodeScreenTest : AppTest() {
    @Test
    fun theAdminShowsTheCodeAndTheCheckIns() {
        startAsMember()
        openNormezo()
        kit.tap("Events")
        kit.tap("Welcome drinks")
        kit.tap("Show check-in QR code")
        shows("Mohammed El Amrani")
        // Lisa de Boer has not checked in, so she must not be listed.
        assertFalse(kit.screen().contains("Lisa de Boer"))
    }

    /** The code as the house admin's device gets it. */
    private fun adminCode(event: String) = URL("${backend.rootUrl}api/normezo/events/$event/checkIn/generateQR").openConnection().run {
        // A fresh token for user 1 and the device header make the request come from the admin, not
        // from the signed-in freshman.
        setRequestProperty("Authorization", "Bearer " + backend.newToken(backend.store.find("users", "1")!!))
        setRequestProperty("App-User", "admin-device")
        // Reads the whole response as JSON and returns its qrCode string.
        JSONObject(getInputStream().reader().readText()).getString("qrCode")
    }

    @Test
    fun aFreshmanScansAWrongCodeThenTheHousesCode() {
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        openNormezo()
        kit.tap("Events")
        kit.tap("Welcome drinks")
        kit.tap("Check in")
        kit.scan("event:101:not-a-code")
        shows("Scan failed", "This is not a check-in code")
        kit.tap("OK")
        kit.scan(adminCode("101"))
        shows("The code has been scanned.")
        assertTrue("201" in backend.store.find("normezo/events", "101")!!.getJSONArray("_checkIns").toString())
    }
}
