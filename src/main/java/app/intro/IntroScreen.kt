/*
 * Shows the onboarding slides. When insets are installed, it wires the skip and finish callbacks
 * into a lazily created view state and starts a paged request for the intro pages. A successful
 * load hides the spinner and replaces the listed items, and it finishes at once when no pages come
 * back. A failed load shows an alert whose confirm button starts the request again. Finishing
 * stores that onboarding was shown and asks the main activity to route to its initial screen. The
 * single request field is cancelled before each new load and when the screen is destroyed.
 */
package app.intro

import app.compose.extensions.replaceAll
import app.compose.extensions.setIsOnboardingShown
import app.core.AlertDialog
import app.core.AppConfig
import app.main.StringIds
import app.util.defaultPreferences
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject

open class IntroScreen : DeferredActionScreen() {

    /**
     * Current paged request for the onboarding screens.
     */
    private var introRequest : PagedListRequest<IntroPage>? = null

    protected open val isCacheEnabled = false
    protected open val baseUrl = AppConfig.instance.urls.apiGeneralBaseUrl
    protected open val endpointName = "introScreens"

    /**
     * The view state is created on first access, so createView and installInsetsListener share one
     * instance, built with this screen's context.
     */
    private val viewStateLazy = lazy {
        createViewState()
    }
    protected val viewState by viewStateLazy

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Configure skip button
        viewState.onSkipPressed = ::skipIntro
        
        // Configure finish button
        viewState.finishButtonClicked = ::finishButtonClicked

        // Load the onboarding screens
        loadIntroScreens()
    }

    override fun onPause() {
        super.onPause()

        // Drops any alert set by onLoadError while the screen is paused.
        viewState.alertHandler = null
    }

    override fun createView(): OnboardingScreenView = viewState

    /**
     * Loads the intro screens from the backend. An API call will be started.
     */
    private fun loadIntroScreens() {
        // Cancels the previous request, for example when retrying from the error alert, before it
        // is replaced.
        introRequest?.cancel()
        viewState.loading = true

        introRequest = PagedListRequest2(
            pageSize = -1,
            requestBaseUrl = baseUrl,
            path = endpointName,
            parser = ::parseIntroPage,
            onSuccess = ::onItemsLoaded,
            onError = ::onLoadError
        )
    }

    private fun parseIntroPage(jsonObject: JSONObject): IntroPage {
        return IntroPage(jsonObject)
    }

    /**
     * Invoked when a new set of onboarding slides was loaded
     */
    private fun onItemsLoaded(pageNumber: Int, items: List<IntroPage>) {
        viewState.loading = false
        viewState.items.replaceAll(items)

        // If we have no intro items, finish the intro directly
        if (items.isEmpty()) {
            // An empty list marks onboarding as shown and leaves the screen, the same as pressing
            // the finish button.
            finishButtonClicked()
        }
    }
    private fun onLoadError(error: String, code: Int?) {
        viewState.loading = false

        val alert = AlertDialog()
        alert.text = getStringResource(context, StringIds.loadErrorText)
        alert.title = getStringResource(context, StringIds.loadErrorTitle)
        alert.setConfirmButton(getStringResource(context, StringIds.retry), ::retryLoad)

        viewState.alertHandler = alert
    }
    private fun retryLoad() {
        loadIntroScreens()
    }

    private fun skipIntro() {
        // Mark on the view state that the skip button was pressed.
        viewState.skipButtonPressed = true
    }

    private fun createViewState(): OnboardingScreenView {
        return OnboardingScreenView(this.context, this)
    }

    /**
     * Open so subclasses can change what finishing does; if mainActivity is null, only the
     * preference is written.
     */
    protected open fun finishButtonClicked() {
        context.defaultPreferences.setIsOnboardingShown(true)
        mainActivity?.routeToInitialScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        introRequest?.cancel()
    }
}
