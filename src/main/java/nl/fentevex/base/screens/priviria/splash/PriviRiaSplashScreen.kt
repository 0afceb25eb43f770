/*
 * Keeps a splash screen up until the repository status loads successfully and at least one second
 * has passed, then replaces the screen with a destination chosen from the optional notification.
 * The work runs in a lifecycle-scoped coroutine started from installInsetsListener. A failed
 * status becomes LoadStatusFailedException, and the retry step turns it into a retry/cancel alert
 * shown through the lazily created view.
 */
package nl.fentevex.base.screens.priviria.splash

import androidx.lifecycle.coroutineScope
import app.priviria.chatprofile.ChatProfilePresenter
import app.core.AlertDialog
import app.compose.extensions.getIsPriviRiaOnboardingShown
import androidx.compose.runtime.mutableStateOf
import app.priviria.PriviRiaIntroScreen
import priviria.PriviRiaRepository
import dalnono.VacanciesScreen
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import nl.fentevex.base.notifications.FirebaseMessage
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.priviria.splash.PriviRiaSplashScreenView
import app.util.defaultPreferences
import app.dalnono.VacancyChatLauncher
import app.dalnono.VacancyDetailPresenter

class PriviRiaSplashScreen(private val notifications: FirebaseMessage? = null): DeferredActionScreen() {
    /**
     * Lazy, so createView and the alert handler share one view instance, built only once context
     * is usable.
     */
    private val model by lazy { createModel() }

    private suspend fun awaitLoadFailure() {
        flow {
            // A status whose isSuccess is false is turned into this exception, so retryWhen can
            // tell a failed load apart from other errors.
            PriviRiaRepository.fetchStatus().takeIf { it.isSuccess } ?: throw LoadStatusFailedException()
            emit(true)
        }
            .retryWhen { cause, _ ->
                if (cause !is LoadStatusFailedException) {
                    // Any other error is not retried and escapes awaitLoadFailure, so awaitAll
                    // fails and the navigation step is never reached.
                    return@retryWhen false
                }
                // Retries when the alert is confirmed; dismissing it closes the screen and cancels loading.
                suspendCancellableCoroutine { cont ->
                    model.alertHandler = (
                        AlertDialog.retryCancelDialog(
                            onCancelClicked = {
                                parentContainer?.pop()
                                cont.cancel()
                            },
                            onRetryClicked = {
                                cont.resume(true)
                            }
                        )
                    )
                }
            }
            .collect()
    }

    private fun runNotificationAction() {
        // A null notifications value falls through to the else branch.
        when (notifications?.type) {
            "priviRiaVacancyChatMessageReceived" -> {
                // The vacancies list sits below the chat launcher, and the launcher opens the
                // detail for the vacancy it loads.
                parentContainer?.replaceCurrentScreen(
                    listOf(
                        VacanciesScreen(),
                        VacancyChatLauncher(notifications.vacancyId) { vacancy ->
                            listOf(
                                VacancyDetailPresenter(vacancy, false)
                            )
                        }
                    )
                )
            }
            "priviRiaApplicantChatMessageReceived" -> {
                // This is the same stack as above, with the applicant's chat profile for the given
                // chat placed above the vacancy detail.
                parentContainer?.replaceCurrentScreen(
                    listOf(
                        VacanciesScreen(),
                        VacancyChatLauncher(notifications.vacancyId) { vacancy ->
                            listOf(
                                VacancyDetailPresenter(vacancy, false),
                                ChatProfilePresenter(
                                    notifications.applicantId,
                                    notifications.chatId,
                                    vacancy = mutableStateOf(vacancy)
                                )
                            )
                        }
                    )
                )
            }
            else -> {
                // With no handled notification, the stored onboarding flag decides between the
                // list and the intro.
                parentContainer?.replaceCurrentScreen(
                    if (context.defaultPreferences.getIsPriviRiaOnboardingShown()) VacanciesScreen()
                    else PriviRiaIntroScreen()
                )
            }
        }
    }

    private fun createModel(): PriviRiaSplashScreenView {
        return PriviRiaSplashScreenView(context, this)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        lifecycle.coroutineScope.launch {
            // Both tasks run at the same time, so a load that takes 300 ms still navigates at 1000
            // ms, and one that takes 2500 ms navigates at 2500 ms.
            awaitAll(
                async { awaitLoadFailure() },
                async { delay(1000) }
            )

            runNotificationAction()
        }
    }

    override fun createView(): PriviRiaSplashScreenView = model

    /**
     * Used only as a marker that retryWhen checks for.
     */
    class LoadStatusFailedException : RuntimeException("Load status failed")
}
