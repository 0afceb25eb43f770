package app.push

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.compose.extensions.getAppUserRegistered
import app.config.AppConfigOverview
import app.core.AppCache
import app.core.AppConfig
import app.forms2.FormItem
import app.main.StringIds
import app.screens.TransitionDirection
import app.session.CurrentUserLoader
import app.core.UserRole
import app.session.UserSession
import app.util.DeviceUtils
import app.util.IntentUtils
import app.util.Logger
import app.util.defaultPreferences
import app.util.getStringResource
import app.util.isPermissionGranted
import app.util.requestPermissions
import app.util.setItemListener
import app.util.setLightNavigationBarIcons
import app.util.setStatusBarLightIcons
import d2.s_2
import nl.fentevex.base.networking.requests.BaseRequest
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import transition.ScreenRouter

/**
 * Startup runs as a chain where each step starts the next from its callback: push token
 * registration, update check, app config, session check, account check, survey, notification
 * permission, then routing to main.
 */
class SplashScreen : DeferredActionScreen() {

    private var splashViewProvider: s_2? = null
    private var connectivityCheck: PushTokenRegistration? = null
    private var appUpdateCheck: AppUpdateChecker? = null
    private var appConfigRequest: BaseRequest? = null
    private var surveyRequest: ItemListRequest<FormItem>? = null

    /**
     * Created on first use. createView and attachSplashScreen share this one instance.
     */
    private val splashView: SplashLayout by lazy { createSplashView() }
    private var appUpdate: AppUpdate? = null
    private var updateDialog: AlertDialog? = null

    private val notificationPermission: String = Manifest.permission.POST_NOTIFICATIONS
    private val notificationPermissions: Array<String> = arrayOf(notificationPermission)
    /**
     * Arbitrary value. It only has to match the check in onRequestPermissionsResult.
     */
    private val permissionRequestCode: Int = 843293

    private fun loadSurvey() {
        if (UserSession.isLoggedInAsAny(UserRole.Member, UserRole.Alumnus)) {
            // Dismisses the previous request before replacing it, so a retry never leaves two
            // requests whose callbacks both advance startup.
            surveyRequest?.dismiss()
            surveyRequest = ItemListRequest(
                requestUrlPath = "survey",
                parseItemFunction = { json -> FormItem(json) },
                onSuccess = { survey -> onSurveyLoaded(survey) },
                onFailure = { error, statusCode -> onSurveyError(error, statusCode) },
            )
        } else {
            // Clears any survey left from an earlier run so it is not shown. Every survey branch
            // proceeds, so the survey never blocks startup.
            mainActivity?.pendingCallback = null
            proceedAfterSurvey()
        }
    }

    private fun onSurveyLoaded(survey: FormItem) {
        // A survey with no questions counts as no survey.
        if (survey.form.questions.isEmpty().not()) {
            mainActivity?.pendingCallback = survey
            proceedAfterSurvey()
        } else {
            Logger.warn("Survey has no questions!")
            mainActivity?.pendingCallback = null
            proceedAfterSurvey()
        }
    }

    private fun onSurveyError(error: String, statusCode: Int?) {
        Logger.warn("Failed to load survey! Either no survey available for the user or it could not be loaded. $error")
        // A missing survey and a failed request are handled the same way.
        mainActivity?.pendingCallback = null
        proceedAfterSurvey()
    }

    private fun verifyAccount() {
        if (UserSession.isLoggedInAsAny(UserRole.Member, UserRole.Alumnus)) {
            CurrentUserLoader.loadCurrentUser(
                onSuccess = { onVerifySuccess() },
                onFailure = { onVerifyFailure() },
            )
        } else {
            startSurveyFlow()
        }
    }

    private fun onVerifySuccess() {
        startSurveyFlow()
    }

    private fun onVerifyFailure() {
        val ctx = context
        // The retry dialog is skipped while the Activity is finishing. Startup then stays stopped
        // here.
        if (ctx is Activity && ctx.isFinishing) return
        AlertDialog.Builder(ctx).apply {
            d(false)
            m(StringIds.errorDialogTitle)
            g(StringIds.errorDialogMessage)
            setItemListener(this, StringIds.retry) { _, _ -> verifyAccount() }
            o()
        }
    }

    private fun proceedAfterSurvey() {
        requestNotificationPermission()
    }

    private fun startSurveyFlow() {
        loadSurvey()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (Tiramisu). Older
        // devices and logged-out users go straight to main.
        if (DeviceUtils.isAtLeastTiramisu() && UserSession.isLoggedIn()) {
            if (!isPermissionGranted(context, notificationPermission)) {
                // Startup continues in onRequestPermissionsResult once the user answers.
                requestPermissions(activity, notificationPermissions, permissionRequestCode)
            } else {
                finishStartup()
            }
        } else {
            finishStartup()
        }
    }

    private fun finishStartup() {
        // Reverses the status bar icon setting made in restoreInsets before leaving the splash.
        setupSystemBars()
        mainActivity?.resetAndRouteMain()
    }

    private fun validateSession() {
        // This runs only after applyAppConfig has stored the settings. A user whose role has been
        // switched off in the config is logged out before the account check.
        if (UserSession.isLoggedIn() && (
                (UserSession.isUserType(UserRole.Member) && !AppConfig.isMemberEnabled()) ||
                    (UserSession.isUserType(UserRole.Alumnus) && !AppConfig.isAlumnusEnabled()) ||
                    (UserSession.isUserType(UserRole.BelraRexUser) && !AppConfig.isBelraRexEnabled())
                )
        ) {
            UserSession.logout()
        }

        verifyAccount()
    }

    private fun startConnectivityCheck() {
        connectivityCheck?.dismiss()
        connectivityCheck = PushTokenRegistration(
            onSucceeded = { onConnectivityOk() },
            onFailure = { onConnectivityFailed() },
        )
    }

    private fun onConnectivityOk() {
        startUpdateCheck()
    }

    private fun onConnectivityFailed() {
        // A failed registration is tolerated if a user was registered before. Without one, the
        // retry dialog is the only way forward.
        val hasUser = getAppUserRegistered(context.defaultPreferences)
        if (hasUser) {
            startUpdateCheck()
        } else {
            val ctx = context
            if (ctx is Activity && ctx.isFinishing) return
            AlertDialog.Builder(ctx).apply {
                d(false)
                m(StringIds.errorDialogTitle)
                g(StringIds.errorDialogMessage)
                setItemListener(this, StringIds.retry) { _, _ -> startConnectivityCheck() }
                o()
            }
        }
    }

    private fun createSplashView(): SplashLayout {
        return SplashLayout(context)
    }

    fun attachSplashScreen(splashScreenViewProvider: s_2) {
        splashViewProvider = splashScreenViewProvider
        splashView.setAndroid12Splash(splashScreenViewProvider.a())
    }

    private fun startUpdateCheck() {
        checkForAppUpdate()
    }

    private fun checkForAppUpdate() {
        appUpdateCheck?.dismiss()
        appUpdateCheck = AppUpdateChecker(
            onResultReceived = { update -> onAppUpdateResult(update) },
            onFailure = { onAppUpdateFailed() },
        )
    }

    private fun onAppUpdateResult(update: AppUpdate) {
        if (update.updateAvailable) {
            showUpdateDialog(update)
        } else {
            continueStartup()
        }
    }

    private fun onAppUpdateFailed() {
        continueStartup()
    }

    private fun continueStartup() {
        loadAppConfig()
    }

    private fun setupSystemBars() {
        val window = activity.window
        setStatusBarLightIcons(window, true)
    }

    private fun loadAppConfig() {
        appConfigRequest?.dismiss()
        appConfigRequest = ItemListRequest(
            requestBaseUrl = AppConfig.instance.urls.apiGeneralBaseUrl,
            requestUrlPath = "appconfig",
            parseItemFunction = { json -> AppConfigOverview.fromJson(json) },
            onSuccess = { config -> applyAppConfig(config) },
            onFailure = { error, statusCode -> onAppConfigError(error, statusCode) },
        )
    }

    private fun applyAppConfig(config: AppConfigOverview) {
        AppConfig.settings = config
        validateSession()
    }

    private fun onAppConfigError(error: String, statusCode: Int?) {
        val ctx = context
        if (ctx is Activity && ctx.isFinishing) return
        AlertDialog.Builder(ctx).apply {
            d(false)
            m(StringIds.errorDialogTitle)
            g(StringIds.errorDialogMessage)
            setItemListener(this, StringIds.retry) { _, _ -> loadAppConfig() }
            o()
        }
    }

    private fun showUpdateDialog(update: AppUpdate) {
        appUpdate = update
        // Cancels any earlier dialog so that repeated onResume calls never stack update dialogs.
        updateDialog?.cancel()
        val ctx = context
        // No dialog is built for an Activity that is finishing.
        if (ctx is Activity && ctx.isFinishing) {
            updateDialog = null
        } else {
            AlertDialog.Builder(ctx).apply {
                d(false)
                // An empty title or text from the update result falls back to the bundled string.
                n(update.dialogTitle.takeIf { it.isNotEmpty() } ?: getStringResource(context, StringIds.updateDialogTitle))
                h(update.dialogText.takeIf { it.isNotEmpty() } ?: getStringResource(context, StringIds.updateDialogMessage))
                k(StringIds.update) { _, _ ->
                    update.storeUrl?.let { url ->
                        IntentUtils.startIntent(context, IntentUtils.createViewIntent(url))
                    }
                }
                // The skip button appears only for optional updates. Skipping resumes startup at
                // the config load.
                if (update.forceUpdate.not()) {
                    i(StringIds.skip) { _, _ -> continueStartup() }
                }
                updateDialog = o()
            }
        }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        // The cache is cleared each time the splash starts, before any startup request runs.
        AppCache.clear()

        setLightNavigationBarIcons(activity.window, AppConfig.appTheme.colors.lightNavigationBar)
        setStatusBarLightIcons(activity.window, false)

        startConnectivityCheck()
    }

    override fun onStop() {
        super.onStop()
        splashViewProvider?.b()
        setupSystemBars()
    }

    override fun onResume() {
        super.onResume()
        // Shows the update dialog again on return, for example from the store. A forced update has
        // no skip button, so it keeps blocking startup.
        appUpdate?.let { update ->
            if (update.updateAvailable) {
                showUpdateDialog(update)
            }
        }
    }

    override fun createView(): SplashLayout {
        return splashView
    }

    /**
     * Cancels every outstanding step so that no callback runs against a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        connectivityCheck?.dismiss()
        appUpdateCheck?.dismiss()
        appConfigRequest?.dismiss()
        CurrentUserLoader.cancelLoad()
        surveyRequest?.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Startup finishes whether the permission was granted or denied, so refusing notifications
        // never blocks the app.
        if (requestCode == permissionRequestCode) {
            finishStartup()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    class SplashTransition : ScreenRouter {
        override fun createAnimator(
            from: View,
            to: View,
            direction: TransitionDirection,
            callback: ScreenRouter.AnimationCallback,
        ): Animator {
            // Forward fades out the outgoing splash, backward fades in the returning one. The
            // animated view is raised so it draws over the other.
            val view = if (direction == TransitionDirection.FORWARD) from else to
            view.bringToFront()

            // Alpha runs 1 to 0 going forward and 0 to 1 going backward, over 350 ms.
            val fade = floatArrayOf(1f, 0f)
            if (direction == TransitionDirection.BACKWARD) {
                fade.reverse()
            }

            return ObjectAnimator.ofFloat(view, "alpha", *fade).apply {
                duration = 350
                addListener(AnimationEndListener(callback))
                start()
            }
        }

        class AnimationEndListener(private val callback: ScreenRouter.AnimationCallback) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The router is notified only when the fade ends.
                callback.onFinished()
            }
        }
    }
}
