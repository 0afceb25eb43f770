/*
 * Drives sign-in for one UserRole: it wires the view's callbacks, checks the email, password and
 * privacy consent, then logs in through UserSession. A successful login stores the role again and
 * loads the current user through CurrentUserLoader. On Android 13 and up it then asks for the
 * notification permission before routing to the initial screen. Every failure ends in an
 * AlertDialog handed to loginView.alertHandler, which onPause clears, and onDestroy cancels both
 * the login call and the user load.
 */
package nl.fentevex.base.screens.login

import app.activateaccount.ActivationScreen
import android.Manifest
import android.content.Context
import android.net.Uri
import app.core.AlertDialog
import core.AppConfig
import app.core.UserRole
import app.compose.extensions.openUrl
import app.help.HelpScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import app.main.StringIds
import app.session.CurrentUserLoader
import app.session.UserSession
import transition.FadeTransition
import app.util.DeviceUtils
import app.util.IntentUtils
import util.getStringResource
import app.util.hasAllPermissions
import app.util.hasAllPermissionsOrRationale
import app.util.isPermissionGranted
import app.util.isValidEmail
import app.util.requestPermissions

/**
 * The constructor is protected, so instances come from the companion's factory or from subclasses.
 * scope is the role this screen signs in for; it also picks the privacy check branch and is passed
 * on to the activation screen.
 */
open class LoginScreen protected constructor(private val scope: UserRole) : DeferredActionScreen() {
    /**
     * True na een EERSTE weigering.
     * App moet door!
     */
    private var shouldShowRationale = false
    /**
     * Built on first access through the overridable createLoginView, so a subclass can supply its
     * own view. createView and installInsetsListener both read this same instance.
     */
    protected open val loginView: LoginScreenView by lazy { createLoginView(context) }
    private val notificationPermission = Manifest.permission.POST_NOTIFICATIONS
    private val notificationPermissions = arrayOf(notificationPermission)
    /**
     * Tags the notification request so onRequestPermissionsResult can pick out its answer; any
     * other request code goes to super.
     */
    private val permissionRequestCode: Int = 843293

    /**
     * Used by the confirm button of the denied-permission dialog. The app still moves on to the
     * initial screen before the settings page opens.
     */
    private fun openSettingsAfterDenied() {
        navigateToMain()
        IntentUtils.openAppSettings(context)
    }

    private fun continueAfterPermission() {
        navigateToMain()
    }

    private fun handleBackPressed() {
        parentContainer?.pop()
    }

    private fun openForgotPassword() {
        context.openUrl(Uri.parse(AppConfig.instance.urls.forgotPasswordUrl))
    }

    private fun onLoginClicked() {
        if (isFormValid()) {
            submitLogin()
        }
    }

    private fun openPrivacyStatement() {
        parentContainer?.push(TextPageScreen("privacyStatement"))
    }

    private fun openNeedHelp() {
        parentContainer?.push(HelpScreen())
    }

    /**
     * overrideTransition may return null, and then no activation screen is pushed.
     * ActivationScreen receives the same scope as this screen.
     */
    private fun openActivateAccount() {
        parentContainer?.let { stack ->
            val transitionStack = stack.overrideTransition(FadeTransition(), true)
            transitionStack?.push(ActivationScreen(scope))
        }
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Back is shown only when a container exists and this screen is not its root. A null
        // container gives false.
        loginView.showBackButton = parentContainer?.isAtRoot()?.not() ?: false
        loginView.onBackButtonClicked = {
            handleBackPressed()
        }
        loginView.onForgotPasswordClicked = {
            openForgotPassword()
        }
        loginView.onLoginButtonClicked = {
            onLoginClicked()
        }
        loginView.onPrivacyStatementClicked = {
            openPrivacyStatement()
        }
        loginView.onNeedHelpActionClicked = {
            openNeedHelp()
        }
        // When activation is disabled, this callback is left unassigned here.
        if (AppConfig.currentUserSettings.activationEnabled) {
            loginView.onActivateAccountClicked = {
                openActivateAccount()
            }
        }
        // Passed as a function reference, so the view re-runs the check each time it calls it
        // instead of reading a stored result.
        loginView.formValid = ::isFormValid
    }

    override fun onPause() {
        super.onPause()
        // Clears any pending dialog when the screen pauses.
        loginView.alertHandler = null
    }

    protected open fun reloadData() {
        startRequest()
    }

    private fun onSignedIn() {
        ensureNotificationPermission()
    }

    /**
     * Below Tiramisu, no permission is asked for and the screen routes straight on. Otherwise
     * shouldShowRationale is taken before the request, because onRequestPermissionsResult pairs it
     * with a fresh check after the user answers.
     */
    protected open fun ensureNotificationPermission() {
        if (DeviceUtils.isAtLeastTiramisu()) {
            val permissionGranted = context.isPermissionGranted(notificationPermission)

            if (permissionGranted) {
                // granted
                navigateToMain()
            } else {
                shouldShowRationale = activity.hasAllPermissionsOrRationale(notificationPermissions)
                activity.requestPermissions(notificationPermissions, permissionRequestCode)
            }
        } else {
            navigateToMain()
        }
    }

    protected open fun navigateToMain() {
        mainActivity?.routeToInitialScreen()
    }

    protected open fun createLoginView(context: Context): LoginScreenView {
        return LoginScreenView(context, this)
    }

    override fun createView(): LoginScreenView {
        // Set before the view exists; submitLogin sends getCurrentRole, not scope, as the account
        // type.
        UserRole.setCurrentRole(scope)

        return loginView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a login or current-user load that may still be running, since their callbacks
        // touch loginView.
        UserSession.cancelLogin()
        CurrentUserLoader.cancelLoad()
    }

    private fun startRequest() {
        // The loading state covers the whole load; both the success path and the retry dialog turn
        // it off again.
        loginView.isLoading = true

        CurrentUserLoader.loadCurrentUser(
            onSuccess = {
                onRequestSuccess()
            }
        ) {
            showRetryAlert()
        }
    }

    private fun onRequestSuccess() {
        loginView.isLoading = false
        onSignedIn()
    }

    private fun showRetryAlert() {
        loginView.isLoading = false

        val alert = AlertDialog()
        alert.setText(getStringResource(context, StringIds.requestFailedText))
        alert.setTitle(getStringResource(context, StringIds.requestFailedTitle))
        // Retry runs startRequest again, so this dialog can repeat until the load succeeds or the
        // user cancels.
        alert.setConfirmButton(getStringResource(context, StringIds.retry)) {
            retryRequest()
        }
        alert.setCancelButton(getStringResource(context, StringIds.cancel))
        alert.resetDismissAction()

        loginView.alertHandler = alert
    }

    private fun retryRequest() {
        startRequest()
    }

    /**
     * The email must be non-empty and pass isValidEmail, the password need only be non-empty, and
     * the privacy box must be ticked. For example, any email with an empty password gives false.
     */
    private fun isFormValid(): Boolean {
        val email = loginView.usernameTextValue.value.text
        val emailValid = email.isNotEmpty() && email.isValidEmail()
        val passwordValid = loginView.passwordTextValue.value.text.isNotEmpty()
        val fieldsValid = emailValid && passwordValid

        // Every role needs the privacy statement accepted.
        return when (scope) {
            UserRole.Member -> fieldsValid && loginView.agreedToPrivacyStatement
            else -> fieldsValid && loginView.agreedToPrivacyStatement
        }
    }

    protected open fun submitLogin() {
        val email = loginView.usernameTextValue.value.text
        val password = loginView.passwordTextValue.value.text
        val agreedToPolicies = loginView.agreedToPrivacyStatement

        loginView.isLoading = true

        val role = UserRole.getCurrentRole()
        // The first lambda runs on success; the trailing one receives the error message for the
        // dialog.
        UserSession.login(
            email,
            password,
            role,
            agreedToPolicies,
            {
                onLoginSucceeded()
            }
        ) { errorMessage ->
            showErrorAlert(errorMessage)
        }
    }

    private fun onLoginSucceeded() {
        loginView.isLoading = false
        // Stores scope as the current role again, as createView does, before reloadData loads the
        // user.
        UserRole.setCurrentRole(scope)
        reloadData()
    }

    private fun showErrorAlert(errorMessage: String) {
        loginView.isLoading = false

        val alert = AlertDialog()
        alert.setText(getStringResource(context, StringIds.loginFailedText))
        // The message from the login call becomes the title. An empty message falls back to the
        // generic loginFailedTitle string.
        alert.setTitle(errorMessage.ifEmpty { getStringResource(context, StringIds.loginFailedTitle) })
        alert.setConfirmButton(getStringResource(context, StringIds.ok))
        alert.resetDismissAction()

        loginView.alertHandler = alert
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // If the permission is still denied, the app simply continues when a rationale was
        // showable before the request or is showable now. Only when both checks fail is the
        // settings dialog shown, and both of its buttons still end at the initial screen.
        if (requestCode == permissionRequestCode) {
            val permissionGranted = context.hasAllPermissions(notificationPermissions)

            if (permissionGranted) {
                navigateToMain()
            } else {
                if (shouldShowRationale || activity.hasAllPermissionsOrRationale(notificationPermissions)) {
                    navigateToMain()
                } else {
                    val alert = AlertDialog()
                    alert.setText(getStringResource(context, StringIds.notificationPermissionText))
                    alert.setTitle(getStringResource(context, StringIds.notificationPermissionTitle))
                    alert.setConfirmButton(getStringResource(context, StringIds.openSettings)) {
                        openSettingsAfterDenied()
                    }
                    alert.setCancelButton(getStringResource(context, StringIds.cancel)) {
                        continueAfterPermission()
                    }

                    loginView.alertHandler = alert
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * Readable from anywhere, but only this class can replace it because of the private
         * setter. The default builds a plain LoginScreen for the given role.
         */
        var factory: (UserRole) -> LoginScreen = { scope -> LoginScreen(scope) }
            private set
    }
}
