/*
 * Runs the app's start-up sequence behind the splash view as a chain of callbacks. onStart creates
 * a PushTokenRegistration check, followed in turn by an app update check, loading the remote app
 * config, validating and verifying the session, loading a survey for members and alumni, and
 * asking for the notification permission; the chain ends by routing to the main screen. Each
 * network step keeps its request in a field, so a retry or onDestroy can cancel it. A failure
 * either skips ahead or shows a non-cancelable dialog whose Retry button repeats the failed step.
 * SplashTransition fades between this screen and the next.
 */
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
import app.session.UserRole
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
import androidx.core.splashscreen.SplashScreenViewProvider
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import transition.ScreenRouter

class SplashScreen : DeferredActionScreen() {

    /**
     * Kept so onStop can remove the system splash view.
     */
    private var splashViewProvider: SplashScreenViewProvider? = null
    private var connectivityCheck: PushTokenRegistration? = null
    private var appUpdateCheck: AppUpdateChecker? = null
    private var appConfigRequest: NetworkRequest? = null
    private var surveyRequest: ItemListRequest<FormItem>? = null

    /**
     * Created on first use. createView and attachSplashScreen share this one instance.
     */
    private val splashView: SplashLayout by lazy { createSplashView() }
    /**
     * Remembered update offer: onResume shows its dialog again, and choosing Skip clears it.
     */
    private var appUpdate: AppUpdate? = null
    private var updateDialog: AlertDialog? = null

    private val notificationPermission: String = Manifest.permission.POST_NOTIFICATIONS
    private val notificationPermissions: Array<String> = arrayOf(notificationPermission)
    private val permissionRequestCode: Int = 843293

    /**
     * Only members and alumni get a survey request, and everyone else passes null and moves on at
     * once. Any earlier request is cancelled first, so a single callback chain stays live.
     */
    private fun loadSurvey() {
        if (UserSession.isLoggedInAsAny(UserRole.Member, UserRole.Alumnus)) {
            surveyRequest?.cancel()
            surveyRequest = ItemListRequest(
                url = "survey",
                parser = { json -> FormItem(json) },
                onSuccess = { survey -> onSurveyLoaded(survey) },
                onError = { error, statusCode -> onSurveyError(error, statusCode) },
            )
        } else {
            mainActivity?.setPendingCallback(null)
            proceedAfterSurvey()
        }
    }

    private fun onSurveyLoaded(survey: FormItem) {
        // A survey with at least one form field is passed to setPendingCallback, while an empty
        // one passes null instead. Start-up continues in both cases.
        if (survey.form.formFields.isEmpty().not()) {
            mainActivity?.setPendingCallback(survey)
            proceedAfterSurvey()
        } else {
            Logger.warn("Survey has no questions!")
            mainActivity?.setPendingCallback(null)
            proceedAfterSurvey()
        }
    }

    private fun onSurveyError(error: String, statusCode: Int?) {
        Logger.warn("Failed to load survey! Either no survey available for the user or it could not be loaded. $error")
        // An error does not stop start-up: null is passed and the chain goes on.
        mainActivity?.setPendingCallback(null)
        proceedAfterSurvey()
    }

    private fun verifyAccount() {
        // Only member and alumnus sessions are loaded through CurrentUserLoader; any other
        // session, or none, goes straight to the survey step.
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
        // No dialog is shown for an activity that is already finishing, and the chain stops here.
        if (ctx is Activity && ctx.isFinishing) return
        AlertDialog.Builder(ctx).apply {
            setCancelable(false)
            setTitle(StringIds.errorDialogTitle)
            setMessage(StringIds.errorDialogMessage)
            // Retry reruns the whole account check. The dialog cannot be dismissed any other way,
            // so start-up waits until a load succeeds.
            setPositiveButton(StringIds.retry) { _, _ -> verifyAccount() }
            show()
        }
    }

    private fun proceedAfterSurvey() {
        requestNotificationPermission()
    }

    private fun startSurveyFlow() {
        loadSurvey()
    }

    private fun requestNotificationPermission() {
        // The runtime prompt is made only on Tiramisu or newer and only for a logged-in user. In
        // every other case start-up finishes directly.
        if (DeviceUtils.isAtLeastTiramisu() && UserSession.isLoggedIn()) {
            if (!context.isPermissionGranted(notificationPermission)) {
                // Start-up resumes in onRequestPermissionsResult once the user answers.
                activity.requestPermissions(notificationPermissions, permissionRequestCode)
            } else {
                finishStartup()
            }
        } else {
            finishStartup()
        }
    }

    private fun finishStartup() {
        setupSystemBars()
        mainActivity?.resetAndRouteMain()
    }

    private fun validateSession() {
        // A logged-in member, alumnus or BelraRexUser whose role is not enabled in AppConfig is
        // logged out. Verification runs afterwards in every case.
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
        // Cancelling the previous check means a retry does not leave two checks with live
        // callbacks.
        connectivityCheck?.cancel()
        connectivityCheck = PushTokenRegistration(
            onSuccess = { onConnectivityOk() },
            onFailure = { onConnectivityFailed() },
        )
    }

    private fun onConnectivityOk() {
        startUpdateCheck()
    }

    private fun onConnectivityFailed() {
        // Even without a successful check, start-up goes on for a device whose preferences record
        // a registered app user. Otherwise it waits on a Retry dialog.
        val hasUser = context.defaultPreferences.getAppUserRegistered()
        if (hasUser) {
            startUpdateCheck()
        } else {
            val ctx = context
            if (ctx is Activity && ctx.isFinishing) return
            AlertDialog.Builder(ctx).apply {
                setCancelable(false)
                setTitle(StringIds.errorDialogTitle)
                setMessage(StringIds.errorDialogMessage)
                setPositiveButton(StringIds.retry) { _, _ -> startConnectivityCheck() }
                show()
            }
        }
    }

    private fun createSplashView(): SplashLayout {
        return SplashLayout(context)
    }

    /**
     * The provider is kept for onStop, and its view is moved into the same lazily created layout
     * that createView returns.
     */
    fun attachSplashScreen(splashScreenViewProvider: SplashScreenViewProvider) {
        splashViewProvider = splashScreenViewProvider
        splashView.setAndroid12Splash(splashScreenViewProvider.view)
    }

    private fun startUpdateCheck() {
        checkForAppUpdate()
    }

    private fun checkForAppUpdate() {
        appUpdateCheck?.cancel()
        appUpdateCheck = AppUpdateChecker(
            onSuccess = { update -> onAppUpdateResult(update) },
            onFailure = { onAppUpdateFailed() },
        )
    }

    private fun onAppUpdateResult(update: AppUpdate) {
        if (update.isUpdateAvailable) {
            showUpdateDialog(update)
        } else {
            continueStartup()
        }
    }

    private fun onAppUpdateFailed() {
        continueStartup()
    }

    /**
     * A declined or absent update and a failed update check both lead here, so an update-check
     * error does not block start-up.
     */
    private fun continueStartup() {
        loadAppConfig()
    }

    private fun setupSystemBars() {
        val window = activity.window
        window.setStatusBarLightIcons(true)
    }

    private fun loadAppConfig() {
        appConfigRequest?.cancel()
        // Unlike the survey request, this one sets the general API base URL from AppConfig.
        appConfigRequest = ItemListRequest(
            requestBaseUrl = AppConfig.instance.urls.apiGeneralBaseUrl,
            url = "appconfig",
            parser = { json -> AppConfigOverview.fromJson(json) },
            onSuccess = { config -> applyAppConfig(config) },
            onError = { error, statusCode -> onAppConfigError(error, statusCode) },
        )
    }

    private fun applyAppConfig(config: AppConfigOverview) {
        // Settings are stored first, and only then is the session validated against AppConfig.
        AppConfig.settings = config
        validateSession()
    }

    private fun onAppConfigError(error: String, statusCode: Int?) {
        val ctx = context
        if (ctx is Activity && ctx.isFinishing) return
        AlertDialog.Builder(ctx).apply {
            setCancelable(false)
            setTitle(StringIds.errorDialogTitle)
            setMessage(StringIds.errorDialogMessage)
            setPositiveButton(StringIds.retry) { _, _ -> loadAppConfig() }
            show()
        }
    }

    private fun showUpdateDialog(update: AppUpdate) {
        // The update is stored before any early return, so onResume can show the dialog again, for
        // example after the user comes back from the store.
        appUpdate = update
        // An earlier dialog is cancelled so that resuming does not stack two update dialogs.
        updateDialog?.cancel()
        val ctx = context
        if (ctx is Activity && ctx.isFinishing) {
            updateDialog = null
        } else {
            AlertDialog.Builder(ctx).apply {
                setCancelable(false)
                // Empty texts from the update fall back to the app's own strings.
                setTitle(update.dialogTitle.takeIf { it.isNotEmpty() } ?: getStringResource(context, StringIds.updateDialogTitle))
                setMessage(update.dialogText.takeIf { it.isNotEmpty() } ?: getStringResource(context, StringIds.updateDialogMessage))
                // The positive button only opens the store URL, if there is one. Start-up does not
                // continue from here.
                setPositiveButton(StringIds.update) { _, _ ->
                    update.appStoreUrl?.let { url ->
                        IntentUtils.startIntent(context, IntentUtils.createViewIntent(url))
                    }
                }
                // With forceUpdate set there is no Skip button, and since the dialog is not
                // cancelable, start-up cannot get past this point.
                if (update.forceUpdate.not()) {
                    setNegativeButton(StringIds.skip) { _, _ ->
                        appUpdate = null
                        continueStartup()
                    }
                }
                updateDialog = show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppCache.clear()

        activity.window.setLightNavigationBarIcons(AppConfig.appTheme.colors.statusBarIconsDark)
        activity.window.setStatusBarLightIcons(false)

        startConnectivityCheck()
    }

    override fun onStop() {
        super.onStop()
        // Removes the system splash view once this screen stops.
        splashViewProvider?.remove()
        setupSystemBars()
    }

    override fun onResume() {
        super.onResume()
        // Shows the remembered update dialog again when the screen comes back, as long as the
        // update is still available and was not skipped.
        appUpdate?.let { update ->
            if (update.isUpdateAvailable) {
                showUpdateDialog(update)
            }
        }
    }

    override fun createView(): SplashLayout {
        return splashView
    }

    override fun onDestroy() {
        // Cancels each request the chain may have in flight, including the user load.
        super.onDestroy()
        connectivityCheck?.cancel()
        appUpdateCheck?.cancel()
        appConfigRequest?.cancel()
        CurrentUserLoader.cancelLoad()
        surveyRequest?.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Grant results are not checked, so start-up finishes whatever the user answers. Other
        // request codes go to the base class.
        if (requestCode == permissionRequestCode) {
            finishStartup()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Fades the splash screen. Going forward, the outgoing view is put on top and its alpha runs
     * from 1 to 0. Going backward, the incoming view is put on top and its alpha runs from 0 to 1.
     */
    class SplashTransition : ScreenRouter {
        override fun createAnimator(
            from: View,
            to: View,
            direction: TransitionDirection,
            callback: ScreenRouter.AnimationCallback,
        ): Animator {
            val view = if (direction == TransitionDirection.FORWARD) from else to
            view.bringToFront()

            val fade = floatArrayOf(1f, 0f)
            if (direction == TransitionDirection.BACKWARD) {
                fade.reverse()
            }

            // The animator is started here and also returned. The router learns that the
            // transition is done only through the end listener, after 350 ms.
            return ObjectAnimator.ofFloat(view, "alpha", *fade).apply {
                duration = 350
                addListener(AnimationEndListener(callback))
                start()
            }
        }

        class AnimationEndListener(private val callback: ScreenRouter.AnimationCallback) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                callback.onFinished()
            }
        }
    }
}
