package app.dating2

import app.core.Alert
import app.dating.DatingIntroScreen
import app.extensions.Strings
import app.screens2.BaseLoaderScreen
import app.main.R
import dating.DatingProfile
import dating.tabs.DatingOverviewScreen
import nl.fentevex.base.networking.requests.JsonRequest

class DatingProfileScreen(
    private val initialTab: DatingOverviewScreen.DatingTab,
) : BaseLoaderScreen() {

    override fun onFirstLoad() {
        // Any request still running is cancelled first, since a reload from the error alert
        // re-enters here.
        screenView().setLoading(true)
        activeRequest()?.cancel()
        startRequest(
            JsonRequest(
                endpoint = "dating/profiles/me",
                parse = DatingProfile.Companion::parse,
                onResponse = ::handleDatingProfile,
                onError = { message, code -> handleDatingError(code, message) }
            )
        )
    }

    private fun handleDatingProfile(datingProfile: DatingProfile) {
        screenView().setLoading(false)

        // An unregistered profile gets a notice that closes the screen. A published one opens the
        // overview on the requested tab, and any other opens the intro.
        when {
            !datingProfile.isRegistered() -> {
                screenView().setAlertHandler(
                    Alert.notice(
                        title = Strings.get(context(), R.string.dating_unavailable_title),
                        message = Strings.get(context(), R.string.dating_unavailable_message),
                        nextHandler = { onAlertConfirmed(it) }
                    )
                )
            }

            datingProfile.isPublished() -> {
                show(
                    DatingOverviewScreen(
                        datingProfile,
                        initialTab
                    )
                )
            }

            else -> {
                show(
                    DatingIntroScreen(datingProfile = datingProfile)
                )
            }
        }
    }

    private fun onAlertConfirmed(it: Alert) {
        parentContainer?.pop()
    }

    private fun handleDatingError(code: Int?, message: String) {
        screenView().setLoading(false)

        // A 403 shows the same unavailable notice as an unregistered profile. Any other code,
        // including null, shows the error alert.
        when (code) {
            403 -> {
                screenView().setAlertHandler(
                    Alert.notice(
                        title = Strings.get(context(), R.string.dating_unavailable_title),
                        message = Strings.get(context(), R.string.dating_unavailable_message),
                        nextHandler = { onForbiddenConfirmed(it) }
                    )
                )
            }

            else -> {
                screenView().setAlertHandler(
                    Alert.error(
                        onConfirmed = { onRetryConfirmed(it) },
                        onDismiss = { onReloadRequested(it) }
                    )
                )
            }
        }
    }

    /**
     * Confirming the error alert closes the screen; only dismissing it reloads.
     */
    private fun onRetryConfirmed(it: Alert) {
        parentContainer?.pop()
    }

    private fun onForbiddenConfirmed(it: Alert) {
        parentContainer?.pop()
    }

    private fun onReloadRequested(it: Alert) {
        onFirstLoad()
    }

}
