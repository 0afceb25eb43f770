package app.screens2

import app.screens.Screen
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

/*
 * Base screen that implements a generic loader screen.
 */
abstract class BaseLoaderScreen : DeferredActionScreen() {

    /**
     * Kept so onDestroy can cancel it. Only the latest request set is held.
     */
    private var request: NetworkRequest? = null

    /**
     * Built on first use, by onStart or createView, whichever runs first. Both then share one
     * instance.
     */
    protected val loaderView: LoaderScreenView by lazy { createLoaderView(this) }

    private var firstLoad = true

    override fun onStart() {
        super.onStart()

        // Show a loader
        loaderView.setLoading(true)
    }

    override fun onResume() {
        super.onResume()

        if (firstLoad)
            onFirstLoad().also { firstLoad = false }
    }
    /*
     * Called from onResume while firstLoad is set.
     */
    abstract fun onFirstLoad()

    override fun createView(): LoaderScreenView = loaderView

    protected fun showScreen(screen: Screen) {
        showScreens(listOf(screen))
    }

    protected fun showScreens(screens: List<Screen>) {
        // The fade is set before the replacement so it uses it. The loaded screens take this
        // loader's place, so going back skips it. Without a parent container nothing is shown.
        parentContainer?.overrideTransition(FadeTransition(), true)
        parentContainer?.replaceCurrentScreen(screens)
    }

    protected fun getRequest(): NetworkRequest? = request

    protected fun setRequest(request: NetworkRequest?) {
        this.request = request;
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels whatever request is still stored. A null request means nothing to cancel.
        request?.cancel()
    }

    private fun createLoaderView(screen: BaseLoaderScreen): LoaderScreenView {
        return LoaderScreenView(screen.context, screen)
    }
}
