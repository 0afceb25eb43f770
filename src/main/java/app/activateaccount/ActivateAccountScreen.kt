/*
 * Shows the activation success view, records the role on view creation, and pushes the login
 * screen for that role, with a fade, from the login button.
 */
package app.activateaccount

import app.core.UserRole
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.login.LoginScreen
import transition.FadeTransition

class ActivateAccountScreen(private val scope: UserRole) : DeferredActionScreen() {

    private val successView by lazy { ActivateAccountSuccessScreenView(context, this) }

    private fun onLoginClicked() {
        parentContainer?.overrideTransition(FadeTransition())?.push(LoginScreen.factory(scope))
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Until this runs, the login button falls back to the view's no-op handler.
        successView.onLoginButtonClicked = this::onLoginClicked
    }

    override fun createView(): ActivateAccountSuccessScreenView {
        UserRole.setCurrentRole(scope)
        return successView
    }
}
