/*
 * Loads the signed-in user's dating profile behind a loader and sends the user to the screen that
 * fits it: an unavailable notice, the profile tabs or the intro. The request is held through
 * getRequest and setRequest on the base screen. Each failure path either closes the screen by
 * popping the parent container or, on retry, runs the same first load again.
 */
package app.dating2

import app.core.AlertDialog
import app.dating.DatingIntroScreen
import app.util.getStringResource
import app.screens2.BaseLoaderScreen
import app.R
import dating.DatingProfile
import nl.fentevex.base.networking.requests.JsonRequest
import dating.tabs.DatingTabsScreen
import nl.fentevex.base.networking.requests.ItemListRequest

class DatingProfileScreen(
    private val initialTab: DatingTabsScreen.DatingTab,
) : BaseLoaderScreen() {

    override fun onFirstLoad() {
        loaderView.setLoading(true)
        // Any request still running is cancelled first, so a retry from the error dialog cannot
        // leave two responses reaching the handlers.
        getRequest()?.cancel()
        setRequest(
            ItemListRequest(
                url = "dating/profiles/me",
                parser = DatingProfile.Companion::parse,
                onSuccess = ::handleDatingProfile,
                onError = { message, code -> handleDatingError(code, message) }
            )
        )
    }

    private fun handleDatingProfile(datingProfile: DatingProfile) {
        loaderView.setLoading(false)

        // Registration is checked before publication, so an unregistered profile gets the notice
        // even when it is marked published.
        when {
            !datingProfile.isRegistered -> {
                loaderView.setAlertHandler(
                    AlertDialog.okDialog(
                        title = getStringResource(context, R.string.dating_unavailable_title),
                        text = getStringResource(context, R.string.dating_unavailable_message),
                        onOKClicked = { onAlertConfirmed(it) }
                    )
                )
            }

            datingProfile.isPublished -> {
                showScreen(
                    DatingTabsScreen(
                        datingProfile,
                        initialTab
                    )
                )
            }

            else -> {
                showScreen(
                    DatingIntroScreen(datingProfile = datingProfile)
                )
            }
        }
    }

    private fun onAlertConfirmed(it: AlertDialog) {
        parentContainer?.pop()
    }

    private fun handleDatingError(code: Int?, message: String) {
        loaderView.setLoading(false)

        // A 403 gets the same unavailable notice as an unregistered profile and closes on OK.
        // Every other code, including a null one, offers retry or cancel.
        when (code) {
            403 -> {
                loaderView.setAlertHandler(
                    AlertDialog.okDialog(
                        title = getStringResource(context, R.string.dating_unavailable_title),
                        text = getStringResource(context, R.string.dating_unavailable_message),
                        onOKClicked = { onForbiddenConfirmed(it) }
                    )
                )
            }

            else -> {
                loaderView.setAlertHandler(
                    AlertDialog.retryCancelDialog(
                        onCancelClicked = { onRetryConfirmed(it) },
                        onRetryClicked = { onReloadRequested(it) }
                    )
                )
            }
        }
    }

    /**
     * Cancelling the error alert closes the screen; only retrying reloads.
     */
    private fun onRetryConfirmed(it: AlertDialog) {
        parentContainer?.pop()
    }

    private fun onForbiddenConfirmed(it: AlertDialog) {
        parentContainer?.pop()
    }

    /**
     * Retrying repeats the whole first load, which also turns the loader back on.
     */
    private fun onReloadRequested(it: AlertDialog) {
        onFirstLoad()
    }

}
