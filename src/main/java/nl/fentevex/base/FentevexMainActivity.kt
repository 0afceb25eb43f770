/*
 * Hosts the single-activity app: it owns a ScreenStack navigator, forwards lifecycle, back,
 * permission and result callbacks to it, and decides which screens make up the stack. onCreate
 * installs the system splash, runs the user-type migration, reads the launch intent's notification
 * and deep link, and roots the stack on a SplashScreen. routeToInitialScreen, called directly or
 * through the resetAndRoute methods, then replaces that splash with intro, login or the logged-in
 * screens. The pending notification, deep link and form callback wait in fields until that routing
 * or a later onNewIntent uses them. The startupPending flag keeps onNewIntent from routing before
 * routeToInitialScreen has run once.
 */
package nl.fentevex.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.activateaccount.ActivationScreen
import app.analytics.Analytics
import app.bottomnav.BottomBarFragment
import app.calendar2.AppDomainConfig
import app.compose.extensions.getAppUserRegistered
import app.compose.extensions.getFirebasePushToken
import app.compose.extensions.getIsOnboardingShown
import app.compose.extensions.getIsUserTypeMigrated
import app.compose.extensions.setFirebasePushToken
import app.compose.extensions.setIsUserTypeMigrated
import app.core.UserRole
import app.core.AppConfig
import app.core.AppPart
import app.core.DeepLinkHandler
import app.forms.FormScreen
import survey.SurveyScreen
import app.forms2.FormItem
import app.intro.IntroScreen
import app.belrarex.dashboard.BelraRexDashboardScreen
import app.login.LoginSelectionScreen
import app.main.StringIds
import app.membercard.topup.TopUpPaymentRoute
import app.navigation.ScreenStack
import app.network.ApiClient
import app.network.ApiClientListener
import app.notifications.NotificationScreen
import app.notifications.screens.NotificationsScreen
import app.push.PushTokenRegistration
import app.push.SplashScreen
import app.screens.ScreenNavigator
import app.screens.TransitionDirection
import app.session.UserSession
import app.startup.AppInitializer
import app.util.DeviceUtils
import app.util.Logger
import app.util.defaultPreferences
import app.util.removeKey
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import transition.FadeTransition
import nl.fentevex.base.notifications.FirebaseMessage
import nl.fentevex.base.screens.login.LoginScreen
import java.util.Locale

/**
 * Open so an app-specific subclass can override the deep-link hooks; onCreate checks, when logging
 * is enabled, that such a subclass is the configured main activity class.
 */
open class FentevexMainActivity : AppCompatActivity(),
    ApiClientListener {

    companion object {
        /**
         * Called by the system splash's exit listener: if the stack is still on SplashScreen, the
         * splash view is handed to it to finish the exit; otherwise the splash view is removed at
         * once.
         */
        private fun dismissSplashScreen(
            activity: FentevexMainActivity,
            splashScreenViewProvider: SplashScreenViewProvider
        ) {
            val topScreen = activity.navigator.getTopScreen()
            if (topScreen is SplashScreen) {
                topScreen.attachSplashScreen(splashScreenViewProvider)
            } else {
                splashScreenViewProvider.remove()
            }
        }

        /**
         * Registration starts only for a successful task with a non-null token that differs from
         * the stored one. The token is stored only when PushTokenRegistration reports success, so
         * after a failure the next onStart sees a differing token and tries again; failures are
         * ignored through emptyResult.
         */
        private fun handleFcmToken(activity: FentevexMainActivity, task: Task<String?>) {
            if (task.isSuccessful) {
                task.result?.let { newToken ->
                    if (newToken != activity.defaultPreferences.getFirebasePushToken()) {
                        PushTokenRegistration(
                            onSuccess = { saveFcmToken(activity, newToken) },
                            onFailure = ::emptyResult
                        )
                    }
                }
            }
        }

        private fun saveFcmToken(activity: FentevexMainActivity, token: String) {
            activity.defaultPreferences.setFirebasePushToken(token)
        }

        private fun emptyResult() = Unit

        /**
         * With an access token present, this logs the session out and resets the stack to a fresh
         * SplashScreen through resetToRoot; without one it does nothing.
         */
        private fun openPendingRoute(activity: FentevexMainActivity) {
            if (UserSession.accessToken != null) {
                activity.resetToRoot()
            }
        }
    }

    /**
     * Notification parcel from the launching or newest intent, cleared by clearNotification once
     * routing has built screens for it.
     */
    private var pendingNotification: FirebaseMessage? = null
    /**
     * Deep link from the intent's data; every handleDeepLink call clears it, whatever the outcome.
     */
    private var deepLinkUri: Uri? = null
    /**
     * When set, routeToInitialScreen opens a SurveyScreen for it instead of the bottom bar, for a
     * logged-in user with no pending notification; nothing here clears it.
     */
    private var pendingCallback: FormItem? = null
    val navigator = ScreenStack()

    /**
     * True until routeToInitialScreen first runs; while true, onNewIntent only stores the intent's
     * data.
     */
    private var startupPending = true

    /**
     * Uses the typed getParcelableExtra on Android 13 and later and the deprecated untyped form
     * below it. Both fields are overwritten, so an intent without a notification or data sets them
     * to null.
     */
    private fun readIntentExtras() {
        pendingNotification = if (DeviceUtils.isAtLeastTiramisu()) {
            intent.getParcelableExtra("notification", FirebaseMessage::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("notification")
        }

        deepLinkUri = intent.data
    }

    /**
     * Moves the old isScopeAlumnus boolean into UserSession's user type. It runs again whenever
     * the stored user type is null or empty, even after the migrated flag is set. A logged-in user
     * gets Alumnus if the old flag was true and Member otherwise; a logged-out user only gets the
     * flag set.
     */
    private fun migrateScopePreference() {
        val preferences = this.defaultPreferences
        if (!preferences.getIsUserTypeMigrated() || UserSession.userType.isNullOrEmpty()) {
            if (UserSession.isLoggedIn()) {
                UserSession.setUserType(
                    if (preferences.getBoolean("isScopeAlumnus", false)) {
                        UserRole.Alumnus
                    } else {
                        UserRole.Member
                    }
                )
                preferences.removeKey("isScopeAlumnus")
            }
            preferences.setIsUserTypeMigrated(true)
        }
    }

    /**
     * Walks from the view up through its parents, clearing each background, and stops at the
     * window's decor view, which keeps its own; a parent that is not a View ends the walk.
     */
    private fun clearBackgrounds(view: View) {
        if (view != window.decorView) {
            view.setBackgroundResource(0)
            (view.parent as? View)?.let {
                clearBackgrounds(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        navigator.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        navigator.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        navigator.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only checked when logging is enabled. Any subclass must also be the class returned by
        // AppConfig.instance.mainActivityClass, or startup fails here.
        if (Logger.isEnabled() &&
            javaClass != FentevexMainActivity::class.java &&
            javaClass != AppConfig.instance.mainActivityClass
        ) {
            throw IllegalStateException("Wrong MainActivity class selected in Config.instance")
        }

        // The exit listener lets dismissSplashScreen choose between handing the system splash to
        // SplashScreen and removing it.
        installSplashScreen().setOnExitAnimationListener { dismissSplashScreen(this, it) }

        enableEdgeToEdge()

        // Sets the JVM default locale from the language tag in string resources, so
        // locale-dependent formatting follows that tag.
        Locale.setDefault(Locale.forLanguageTag(getString(StringIds.localeTag)))

        AppInitializer.initialize(applicationContext)
        // Registers this activity as the API client's listener, which is how onMainRouteRequested
        // is reached.
        ApiClient.client.setListener(this)

        // Migration and intent reading happen before the stack is built, so the fields are ready
        // when routing starts.
        migrateScopePreference()
        readIntentExtras()

        // The stack always starts on a SplashScreen, which routeToInitialScreen replaces later.
        navigator.setRootScreensVararg(SplashScreen())
        ScreenNavigator.attachScreen(navigator, this)
        setContentView(navigator.view)
        // Runs after setContentView, when navigator.view has a chain of parents up to the decor
        // view.
        clearBackgrounds(navigator.view)

        // The screen tree is prepared first and then resumed, in that order.
        ScreenNavigator.prepareScreen(navigator)
        ScreenNavigator.resumeScreen(navigator)
    }

    override fun onStart() {
        super.onStart()
        navigator.onStart()

        // The push token is fetched only for a registered app user; handleFcmToken decides whether
        // it needs registering.
        if (this.defaultPreferences.getAppUserRegistered()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                handleFcmToken(this, it)
            }
        }
    }

    override fun onDestroy() {
        // Screens are torn down before the activity itself.
        ScreenNavigator.destroyScreen(navigator)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        navigator.onResume()
    }

    override fun onPause() {
        // Screens pause before the activity, mirroring onResume, where they resume after it.
        navigator.onPause()
        super.onPause()
    }

    override fun onStop() {
        navigator.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        navigator.onLowMemory()
        super.onLowMemory()
    }

    override fun onBackPressed() {
        // The navigator consumes back first; the default activity handling runs only when it
        // returns false.
        if (!navigator.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, which readIntentExtras, clearDeepLink
        // and clearNotification read and change.
        setIntent(intent)
        readIntentExtras()

        // Until routeToInitialScreen runs, and while no one is logged in, a new intent only stores
        // its link and notification. The routing after the login consumes them.
        if (startupPending || !UserSession.isLoggedIn()) {
            return
        }

        // A handled deep link wins over the notification in the same intent; an unhandled one
        // falls through to notification routing.
        if (deepLinkUri != null && handleDeepLink(false)) {
            return
        }

        // A pending notification rebuilds the whole stack through routeToInitialScreen, with a
        // fade.
        pendingNotification?.let {
            if (UserSession.isLoggedIn()) {
                resetAndRouteNotification()
            }
        }
    }

    override fun onMainRouteRequested() {
        // Posted to the UI thread because openPendingRoute replaces the screen stack.
        runOnUiThread {
            openPendingRoute(this)
        }
    }

    /**
     * Also removes the intent's data so a later readIntentExtras on the same intent does not pick
     * the link up again.
     */
    open fun clearDeepLink() {
        deepLinkUri = null
        intent.data = null
    }

    /**
     * handleDeepLink uses the first handler in this list whose path equals the link's host.
     */
    open fun getDeepLinkHandlers(): List<DeepLinkHandler> = listOf(
        TopUpPaymentRoute,
        AppDomainConfig
    )

    /**
     * Returns true when a handler took the link. A link whose scheme differs from the
     * environment's scheme, or whose host no handler matches, is dropped. With launchPendingScreen
     * false the handler first tries the visible screen, which for a BottomBarFragment is the top
     * screen of its selected tab; if that fails, or with launchPendingScreen true, navigateToUri
     * pushes screens, with a fade only in the first case.
     */
    open fun handleDeepLink(launchPendingScreen: Boolean): Boolean {
        deepLinkUri?.let { deepLink ->
            if (deepLink.scheme == null || deepLink.scheme != AppConfig.getEnv().getScheme()) {
                clearDeepLink()
                return false
            }

            getDeepLinkHandlers()
                .firstOrNull { it.path == deepLink.host }
                ?.let { handler ->
                    var success = false
                    if (!launchPendingScreen) {
                        val screen = navigator.getTopScreen()
                        success = when (screen) {
                            is BottomBarFragment -> {
                                screen.selectedItem?.getTopScreen()?.let {
                                    handler.handleUri(it, deepLink)
                                } ?: false
                            }

                            null -> false
                            else -> handler.handleUri(screen, deepLink)
                        }
                    }

                    if (!success) {
                        if (!launchPendingScreen) {
                            navigator.overrideTransition(FadeTransition(), true)
                        }
                        success = handler.navigateToUri(navigator, deepLink)
                    }

                    clearDeepLink()
                    return success
                }
        }
        // Reached when there is no link or no handler matches its host; the link is cleared either
        // way.
        clearDeepLink()
        return false
    }

    fun resetToRoot() {
        // Logs out, then replaces the whole stack with a new SplashScreen using a backward fade.
        UserSession.logout()
        navigator.overrideTransition(FadeTransition(), true)
            .navigateToNewRoot(SplashScreen(), TransitionDirection.BACKWARD)
    }

    fun clearNotification() {
        pendingNotification = null
        intent.removeExtra("notification")
    }

    fun resetAndRouteNotification() {
        // The fade applies to the next navigation, which is the full re-route that builds the
        // notification screens.
        navigator.overrideTransition(FadeTransition(), true)
        routeToInitialScreen()
    }

    fun setPendingCallback(callback: FormItem?) {
        pendingCallback = callback
    }

    fun routeToInitialScreen() {
        // Cleared first so later onNewIntent calls route directly.
        startupPending = false
        AppPart.setCurrent(AppPart.MAIN)

        // A link waits for a session: without one it stays stored through the intro and login.
        if (deepLinkUri != null && UserSession.isLoggedIn()) {
            if (handleDeepLink(true)) {
                return
            }
        }

        // Onboarding, when enabled and not yet shown, comes before the session and the pending
        // notification, which stays stored.
        if (AppConfig.settings.intro.onboardingEnabled && !this.defaultPreferences.getIsOnboardingShown(
            )
        ) {
            navigator.navigateToNewRoot(IntroScreen())
            return
        }

        if (UserSession.isLoggedIn()) {
            // BelraRex users switch to their own app part after Analytics is flushed, and get
            // LoginSelectionScreen beneath the dashboard.
            if (UserSession.isLoggedInAs(UserRole.BelraRexUser)) {
                Analytics.flush()
                AppPart.setCurrent(AppPart.BELRAREX)

                val screens = listOf(
                    LoginSelectionScreen(),
                    BelraRexDashboardScreen.factory()
                )
                val notification = pendingNotification
                if (notification != null) {
                    val notificationScreens = NotificationScreen.MAPPER.screensFor(notification)
                    // The stack becomes selection, dashboard, a NotificationScreen, then the
                    // screens mapped for the notification; for example, two mapped screens give
                    // five roots.
                    navigator.navigateToNewRoots(screens + NotificationScreen() + notificationScreens)
                    clearNotification()
                } else {
                    navigator.navigateToNewRoots(screens)
                }
            } else {
                val notification = pendingNotification
                if (notification != null) {
                    // listOfNotNull drops NotificationsScreen when isNotificationsEnabled is false,
                    // leaving only the bottom bar beneath the notification screens.
                    val screens = listOfNotNull(
                        BottomBarFragment(),
                        if (AppConfig.isNotificationsEnabled()) {
                            NotificationsScreen()
                        } else {
                            null
                        }
                    )
                    // presentScreens gets the bottom bar, the optional list screen and the mapped
                    // screens, and the notification is cleared afterwards.
                    val notificationScreens = NotificationsScreen.screensFor(notification)
                    NotificationsScreen.presentScreens(
                        notification,
                        navigator,
                        screens + notificationScreens,
                        true
                    )
                    clearNotification()
                } else {
                    // Without a notification, a pending FormItem opens as a SurveyScreen root;
                    // otherwise the bottom bar does.
                    navigator.navigateToNewRoot(
                        pendingCallback?.let { SurveyScreen(it) } ?: BottomBarFragment()
                    )
                }
            }
        } else {
            // Logged out: LoginSelectionScreen when there are several features; otherwise the
            // alumnus or member role, each opening ActivationScreen when that role's activation is
            // enabled and LoginScreen otherwise. For example, with several features off, alumnus
            // off and member activation off, the root is LoginScreen.factory(UserRole.Member).
            navigator.navigateToNewRoot(
                when {
                    AppConfig.hasMultipleFeatures() -> {
                        LoginSelectionScreen()
                    }

                    AppConfig.isAlumnusEnabled() -> {
                        when {
                            AppConfig.settings.alumnus.activationEnabled -> {
                                ActivationScreen(UserRole.Alumnus)
                            }

                            else -> {
                                LoginScreen.factory(UserRole.Alumnus)
                            }
                        }
                    }

                    else -> when {
                        AppConfig.settings.member.activationEnabled -> {
                            ActivationScreen(UserRole.Member)
                        }

                        else -> {
                            LoginScreen.factory(UserRole.Member)
                        }
                    }
                }
            )
        }
    }

    fun resetAndRouteMain() {
        // Like resetAndRouteNotification, but the re-route uses the splash transition.
        navigator.overrideTransition(SplashScreen.SplashTransition(), true)
        routeToInitialScreen()
    }
}
