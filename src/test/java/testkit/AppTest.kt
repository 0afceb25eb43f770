package testkit

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.alerts.NotificationScreenModel
import app.bottomnav.BottomBarFragment
import app.compose.extensions.setIsNormezoOnboardingShown
import app.compose.extensions.setIsOnboardingShown
import app.compose.extensions.setIsUserTypeMigrated
import app.core.AppPart
import app.core.UserRole
import app.screens.Screen
import app.session.UserSession
import app.startup.AppInitializer
import app.util.defaultPreferences
import nl.fentevex.base.FentevexMainActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.driver.BackendRule
import stubs.driver.ScreenKit

/**
 * Starts the app as Android does (Application, then FentevexMainActivity with its splash) against a
 * fresh stub backend; [kit] does the user's part.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private var scenario: ActivityScenario<FentevexMainActivity>? = null
    private var launchIntent: Intent? = null
    lateinit var activity: FentevexMainActivity
    val kit by lazy { ScreenKit(rule) { activity } }
    val backend get() = backendRule.backend
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A fresh device: the app's objects outlive a test class in Robolectric's sandbox, so the previous test's session, part and role go. */
    @Before
    fun freshSession() {
        UserSession.logout()
        AppPart.setChangedListener(null)
        AppPart.setCurrent(AppPart.MAIN)
        UserRole.roleListener = null
        UserRole.setCurrentRole(UserRole.Member)
    }

    /** Launches the activity (with [intent], e.g. a link) and waits until its first screens settle. */
    fun start(intent: Intent? = null, skipIntro: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        if (skipIntro) app.defaultPreferences.setIsOnboardingShown(true)
        scenario = if (intent == null) ActivityScenario.launch(FentevexMainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(app, FentevexMainActivity::class.java))
        scenario!!.onActivity { activity = it; launchIntent = it.intent }
        kit.settle()
    }

    /** Logs in through the app's own login request before the activity starts. */
    fun signIn(email: String, password: String, role: UserRole) {
        AppInitializer.initialize(app)
        // an app that has started before: the activity's one-off migration of the old scope flag is done
        app.defaultPreferences.setIsUserTypeMigrated(true)
        var error: String? = null
        var done = false
        UserSession.login(email, password, role, true, { done = true }) { error = it; done = true }
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(done && error == null) { "login failed: $error" }
    }

    /** Signs in as the member with manager rights and starts at the main tabs. */
    fun startAsMember(email: String = "jan@example.org") {
        signIn(email, "member123", UserRole.Member)
        start()
    }

    /** Pushes [screen] on the app's screen stack, as the screen that opens it would. */
    fun open(screen: Screen) {
        activity.navigator.push(screen)
        kit.settle()
    }

    /** Opens the Normezo home, its onboarding seen before. */
    fun openNormezo() {
        app.defaultPreferences.setIsNormezoOnboardingShown(true)
        open(NotificationScreenModel())
    }

    /** The screen on top: inside the selected tab when the tabs are on top. */
    val current: Screen? get() = activity.navigator.getTopScreen().let { (it as? BottomBarFragment)?.selectedItem?.getTopScreen() ?: it }

    fun shows(vararg texts: String) {
        val screen = kit.screen()
        texts.forEach { assertTrue("\"$it\" not on screen:\n$screen", screen.contains(it, ignoreCase = true)) }
    }

    @After
    fun close() {
        // a link or push (kit.link, kit.push) sets a new intent; the scenario knows its activity by the launch intent
        scenario?.onActivity { it.intent = launchIntent }
        scenario?.close()
    }
}
