/*
 * Drives the account activation screen: it sets the current user role from its constructor
 * argument when the view is created, wires the view's button callbacks and turns an activate press
 * into an ActivateUserRequest. Only one request is kept at a time, and a new submission or
 * destroying the screen aborts the previous one. Submitting sets the view's loading flag and
 * either callback clears it. Success then pushes ActivateAccountScreen, and failure shows an alert
 * dialog that stays on the view until onPause clears it.
 */
package app.activateaccount

import app.core.AlertDialog
import app.core.UserRole
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.login.LoginScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import transition.FadeTransition

class ActivationScreen(private val scope: UserRole) : DeferredActionScreen() {

    private var activeRequest : ActivateUserRequest? = null
    private val activationView: ActivateAccountScreenView by lazy { createViewModel() }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // There are two possible root screen for the activateaccount/alumnus, so we need to properly set
        // the custom topbar
        val parent = parentContainer
        // The back button appears only when this screen sits above another one in its container;
        // with no container, or at the root, it is hidden.
        activationView.showBackButton = parent != null && !parent.isAtRoot()

        activationView.onBackButtonClicked = {
            navigateBack()
        }

        activationView.onActivateButtonClicked = {
            onActivatePressed()
        }

        activationView.onMoreInfoClicked = {
            onMoreInfoPressed()
        }

        activationView.onToLoginClicked = {
            onToLoginPressed()
        }
    }

    override fun onPause() {
        super.onPause()

        activationView.alertHandler = null
    }

    override fun createView(): ActivateAccountScreenView {
        // Set here so the role is already in place when submitActivation reads it through
        // getCurrentRole.
        UserRole.setCurrentRole(scope)

        return activationView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Abort any running request
        activeRequest?.abort()
    }

    private fun submitActivation() {

        activeRequest?.abort()

        // Get required values from view
        val email = activationView.emailTextValue.value.text
        // Roles other than Alumnus always send true; an alumnus sends the view's
        // permissionToLoadUserData value instead.
        var hasAcceptedDataUsage = true

        activationView.loading = true

        // In case of alumnus scope, we have more info
        when (UserRole.getCurrentRole()) {
            UserRole.Alumnus -> {
                hasAcceptedDataUsage = activationView.permissionToLoadUserData
            }
            else -> {
            }
        }

        // Constructing the request sends it immediately, so it is kept here only so that a later
        // submission or onDestroy can abort it.
        activeRequest = ActivateUserRequest(
            email = email,
            acceptedDataUsage = hasAcceptedDataUsage,
            onSuccess = {
                onActivationSuccess()
            },
            onFailure = {
                onActivationError(it)
            }
        )
    }

    private fun onActivationSuccess() {

        activationView.loading = false

        navigateAfterActivation()
    }

    private fun onActivationError(errorMessage: String) {

        activationView.loading = false
        val activationView = activationView

        val alertDialog = AlertDialog()
        alertDialog.setText(getStringResource(context, StringIds.activationFailedText))
        // A server error message becomes the title; an empty one, which the request passes on
        // exceptions or unreadable errors, falls back to the default string.
        alertDialog.setTitle(errorMessage.ifEmpty { getStringResource(context, StringIds.activationFailedDefaultMessage) })
        alertDialog.setConfirmButton(getStringResource(context, StringIds.alertConfirmButton))

        alertDialog.isVisible = true

        activationView.alertHandler = alertDialog
    }


    private fun navigateAfterActivation() {

        val parentContainer = parentContainer ?: return
        parentContainer.push(
            ActivateAccountScreen(scope),
        )
    }

    private fun navigateBack() {

        parentContainer?.pop()
    }

    private fun onActivatePressed() {

        if(activationView.isActivateEnabled) submitActivation()
    }

    private fun onMoreInfoPressed() {

        val parent = parentContainer ?: return
        parent.push(TextPageScreen("moreInfoScreen"))
    }

    private fun onToLoginPressed() {

        val parent = parentContainer ?: return
        // Pushes the login screen with a fade transition, passing along the same role.
        parent.overrideTransition(FadeTransition(), true)?.push(LoginScreen.factory(scope))
    }

    private fun createViewModel(): ActivateAccountScreenView {

        return ActivateAccountScreenView(context, this)
    }
}
