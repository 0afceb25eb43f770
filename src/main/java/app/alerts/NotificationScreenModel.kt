/*
 * Drives a loading screen that is opened from a notification alert: it asks NormezoSession for the
 * user's status and then decides where to navigate. onFirstLoad turns the loader on and passes two
 * callbacks to fetchUserStatus. On success, handleNotificationClick routes by the notification
 * type, or by the onboarding preference when there is no notification. On failure,
 * handleAlertError shows a dialog whose buttons pop this screen or start the load again. onDestroy
 * cancels the session request.
 */
package app.alerts

import app.compose.extensions.getIsNormezoOnboardingShown
import app.core.AlertDialog
import app.home.screens.HomeTabsScreen
import app.normezo.NormezoSession
import app.normezo.NormezoUserStatus
import app.normezo.event.EventScreen
import app.normezo.onboarding.NormezoOnboardingScreen
import app.main.StringIds
import app.screens2.BaseLoaderScreen
import app.util.defaultPreferences
import app.util.getStringResource
import nl.fentevex.base.notifications.FirebaseMessage
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Handles user interaction and business logic for the diffrent screens that will be visible through alerts from notifications. Navigation depends on [NotificationScreenModel.notification] and its [FirebaseMessage.type]
 *
 * Functional requirements:
 * 1. Data state: loading, error
 * 2. Query user potentially having normezo access
 * 3. Navigation
 */
class NotificationScreenModel(
    private val notification: FirebaseMessage? = null
): BaseLoaderScreen() {
    override fun onFirstLoad() {
        loaderView.setLoading(true)

        // The first lambda gets the fetched status, and the trailing lambda gets an error string
        // and a nullable code.
        NormezoSession.fetchUserStatus({ status ->
            handleNotificationClick(status)
        }) { s, i ->
            handleAlertError(s, i)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the NormezoSession request that onFirstLoad started.
        NormezoSession.cancelRequest()
    }

    /**
     * The loader is switched off before navigating.
     */
    private fun handleNotificationClick(status: NormezoUserStatus) {
        loaderView.setLoading(false)

        notification?.let {
            when (notification.type) {
                "normezoNewEventRegistration",
                "normezoEventRegistrationAccepted",
                "normezoEventRegistrationRejected" -> {
                    // For the three registration types, the home tabs open at "tabEventId" and the
                    // event screen is added after them. When itemId is empty, listOfNotNull drops
                    // the null entry, so only the home tabs screen is shown.
                    val screenList = listOfNotNull(
                        HomeTabsScreen("tabEventId"),
                        if (notification.itemId.isNotEmpty()) EventScreen(eventId = notification.itemId) else null
                    )
                    showScreens(screenList)
                }
                else -> showScreens(listOf(HomeTabsScreen()))
            }
        } ?: run { // No notification: home feed, or the onboarding if it has not been shown yet
            // A stored onboarding flag of true goes straight to the home tabs, and false shows the
            // onboarding screen.
            if (context.defaultPreferences
                    .getIsNormezoOnboardingShown()
            ) showScreen(HomeTabsScreen())
            else showScreen(NormezoOnboardingScreen())
        }
    }

    private fun handleAlertError(error: String, code: Int?) {
        loaderView.setLoading(false)
        // Only code 403 gets the access-denied OK dialog, which pops this screen. Any other code,
        // including null, gets retry or cancel.
        if (code == 403)
            loaderView.setAlertHandler(
                AlertDialog.okDialog(getStringResource(context, StringIds.accessDeniedTitle), getStringResource(context, StringIds.accessDeniedMessage), onOKClicked = ::onDismiss)
            )
        else
            loaderView.setAlertHandler(
                AlertDialog.retryCancelDialog(onCancelClicked = ::onCancel, onRetryClicked = ::onRetry)
            )
    }

    private fun onDismiss(alertDialog: AlertDialog) {
        val currentScreenManager = parentContainer
        // Pops nothing when there is no parent container.
        currentScreenManager?.pop()
    }

    private fun onCancel(alertDialog: AlertDialog) {
        val currentScreenManager = parentContainer
        currentScreenManager?.pop()
    }

    /**
     * Retry runs the whole load again, including turning the loader on.
     */
    private fun onRetry(alertDialog: AlertDialog)  = onFirstLoad()
}
