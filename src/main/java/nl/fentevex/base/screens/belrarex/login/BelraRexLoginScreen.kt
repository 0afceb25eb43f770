/*
 * Login screen for the BelraRex user role. It swaps in its own view and wires that view's
 * forgot-password, privacy and activation links, then sends the typed credentials to
 * UserSession.login. Success posts LoginSuccessEvent, clears the loading state and asks for
 * notification permission. Failure clears the loading state and gives the view an alert dialog.
 */
package nl.fentevex.base.screens.belrarex.login

import android.net.Uri
import app.core.AlertDialog
import core.AppConfig
import app.core.EventBus2
import app.data.request.LoginSuccessEvent
import app.compose.extensions.openUrl
import nl.fentevex.base.screens.login.LoginScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import app.registration.RegistrationScreen
import app.main.StringIds
import app.core.UserRole
import app.session.UserSession
import util.getStringResource

class BelraRexLoginScreen : LoginScreen(UserRole.BelraRexUser) {

    override fun installInsetsListener() {
        super.installInsetsListener()

        // These are plain assignments, so calling this again replaces the handlers rather than
        // adding more.
        loginView.onForgotPasswordClicked = {
            onForgotPasswordClicked()
        }

        loginView.onPrivacyStatementClicked = {
            onPrivacyStatementClicked()
        }

        loginView.onActivateAccountClicked = {
            onActivateAccountClicked()
        }
    }

    /**
     * Lazy, so the view is built on first access with this screen as its lifecycle owner.
     */
    override val loginView by lazy { createBelraRexLoginView() }

    private fun createBelraRexLoginView() = nl.fentevex.base.screens.belrarex.login.BelraRexLoginView(context, this)

    override fun navigateToMain() {
        // Returns to whatever screen pushed this login by popping it.
        parentContainer?.pop()
    }

    protected override fun submitLogin() {
        // isLoading stays true until onLoginSuccess or onLoginError clears it.
        loginView.isLoading = true
        UserSession.login(
            username = loginView.usernameTextValue.value.text,
            password = loginView.passwordTextValue.value.text,
            UserRole.BelraRexUser,
            loginView.agreedToPrivacyStatement,
            ::onLoginSuccess,
            ::onLoginError
        )
    }

    private fun onLoginSuccess() {
        EventBus2.post(LoginSuccessEvent())
        loginView.isLoading = false
        ensureNotificationPermission()
    }

    private fun onLoginError(errorMessage: String) {
        loginView.isLoading = false
        val dialog = AlertDialog().apply {
            setText(getStringResource(context, StringIds.loginFailedText))
            // The server message becomes the title, and an empty message falls back to the generic
            // error text. The body is always the fixed login-failed text.
            setTitle(errorMessage.ifEmpty { getStringResource(context, StringIds.genericErrorMessage) })
            setConfirmButton(getStringResource(context, StringIds.okButtonText))
            resetDismissAction()
        }
        loginView.alertHandler = dialog
    }

    private fun onForgotPasswordClicked() {
        val intent = Uri.parse(AppConfig.instance.urls.belraRexForgotPasswordUrl)
        context.openUrl(intent)
    }

    private fun onPrivacyStatementClicked() {
        parentContainer?.push(TextPageScreen.createPrivacyStatement())
    }

    private fun onActivateAccountClicked() {
        parentContainer?.push(
            RegistrationScreen()
        )
    }
}
