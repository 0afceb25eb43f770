package nl.fentevex.base.screens.belrarex.login

import android.graphics.Bitmap
import app.belrarex.dashboard.BelraRexDashboardScreen
import app.belrarex.pending.PendingBelraRexScreen
import app.core.UserRole
import app.registration.RegistrationScreen
import app.session.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest
import java.io.File

/** The intro-week login and registration, from the intro-week dashboard of the login choice. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BelraRexLoginScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    private fun openLogin() {
        start()
        kit.scroll("Continue")
        kit.tap("Continue")
        assertTrue(top is BelraRexDashboardScreen)
        // as the dashboard's user button does for a logged-out user
        open(BelraRexLoginScreen())
    }

    @Test
    fun anIntroWeekUserLogsInAndIsBackOnTheDashboard() {
        openLogin()
        kit.type("Username", "tom@example.org")
        kit.type("Password", "intro123")
        kit.tap("I accept the Privacy statement")
        kit.tap("Login")
        assertTrue(UserSession.isLoggedInAs(UserRole.BelraRexUser))
        assertTrue(top is BelraRexDashboardScreen)
        // one login, one request
        assertEquals(listOf("POST /api/belrarex/login"), backend.requests.filter { it.endsWith("/login") })
    }

    @Test
    fun aNewIntroWeekUserRegistersAndWaitsForApproval() {
        openLogin()
        kit.scroll("Activate account")
        kit.tap("Activate account")
        assertTrue(top is RegistrationScreen)
        kit.tapBelow("New intro week profile", 2)
        kit.pick(File.createTempFile("eva", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        })
        // the form is longer than the screen: each field is brought up before it is filled in
        kit.type("First", "Eva")
        kit.type("Last", "de Vries")
        kit.scroll("Phone number")
        kit.type("Email address", "eva@example.org")
        kit.scroll("I accept the")
        kit.type("Introduction", "First-year student of history.")
        kit.tapBelow("Birth date")
        kit.tap("OK")
        kit.tap("I accept the Privacy statement")
        kit.tap("Create profile")
        assertTrue(top is PendingBelraRexScreen)
        val user = backend.store.collection("users")!!.first { it.optString("email") == "eva@example.org" }
        assertEquals(listOf(true, "Eva de Vries"), listOf(user.optBoolean("_pending"), user.optString("fullName")))
    }

    @Test
    fun anIncompleteRegistrationIsNotSent() {
        openLogin()
        kit.scroll("Activate account")
        kit.tap("Activate account")
        // the disabled button's cover, which takes the tap (the last tappable node without a text)
        kit.tapShownIcon(-1)
        shows("Fill in all required fields first.")
        assertTrue(top is RegistrationScreen && backend.store.collection("users")!!.none { it.optBoolean("_pending") })
    }
}
