/*
 * Shows the login choices for member, alumnus and BelraRex, fetches their images without
 * authentication, and opens the matching screen when one is chosen. onCreate starts the image
 * request and wires the view's click callbacks. applySelection then copies the parsed URLs into
 * the same lazily built view that createView returns. Whenever the view is created or the screen
 * resumes, the current role is reset to Member and the app part to MAIN.
 */
package app.login

import app.activateaccount.ActivationScreen
import common.AppConfig
import app.core.AppPart
import app.core.UserRole
import app.belrarex.BelrarexNavigator
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.login.LoginScreen
import org.json.JSONObject

class LoginSelectionScreen() : DeferredActionScreen() {

    private var request: ItemListRequest<LoginSelection>? = null
    /**
     * Built on first access, so onCreate's callback wiring, createView and applySelection all
     * share one instance.
     */
    private val selectionView by lazy { createSelectionView() }

    // region ViewModel

    private fun loadSelection() {
        // An earlier request is cancelled before it is replaced, so the field always holds the
        // latest one for onDestroy to cancel.
        request?.cancel()
        request = ItemListRequest(
            url = "userSelectionImage",
            parser = { parseSelection(it) },
            authenticated = false,
            onSuccess = { applySelection(it) },
            onError = { _, _ -> }
        )
    }

    private fun parseSelection(item: JSONObject): LoginSelection {
        return LoginSelection(item)
    }

    private fun applySelection(selection: LoginSelection) {
        selectionView.memberImageUrl = selection.memberImage
        selectionView.alumnusImageUrl = selection.alumnusImage
        selectionView.belraRexImageUrl = selection.belraRexImage
    }

    // endregion
    // region SelectionView

    private fun createSelectionView(): LoginSelectionScreenView {
        return LoginSelectionScreenView(context, this)
    }

    // endregion
    // region Screen

    override fun onCreate() {
        super.onCreate()

        loadSelection()

        // The member goes to activation when the member settings enable it, otherwise straight to
        // login; the alumnus handler follows the same rule with its own settings.
        selectionView.onMemberLoginClicked = {
            parentContainer?.push(
                if (AppConfig.settings.member.activationEnabled) ActivationScreen(UserRole.Member)
                else LoginScreen.factory(UserRole.Member)
            )
        }
        selectionView.onAlumnusLoginClicked = {
            parentContainer?.push(
                if (AppConfig.settings.alumnus.activationEnabled) ActivationScreen(UserRole.Alumnus)
                else LoginScreen.factory(UserRole.Alumnus)
            )
        }
        selectionView.onBelraRexContinueClicked = {
            BelrarexNavigator.open(parentContainer)
        }
    }

    override fun onResume() {
        super.onResume()

        showMainScreen()
    }

    override fun createView(): LoginSelectionScreenView {
        showMainScreen()
        return selectionView
    }

    override fun onDestroy() {
        super.onDestroy()

        request?.cancel()
    }

    // endregion

    private fun showMainScreen() {
        UserRole.setCurrentRole(UserRole.Member)
        AppPart.setCurrent(AppPart.MAIN)
    }

}
