package app.splash

import app.splash.SplashScreenView
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.screens.ScreenView
import app.screens.Screen
import startup.StartupFlow

/**
 * screenViewMaker builds a SplashScreenView by default. Another factory can be passed to supply a
 * different ScreenView.
 */
internal class SplashScreen(
    screenViewMaker: (screen: Screen) -> ScreenView = { toViewModel(it) }
) : DeferredActionScreen() {
    // Lazy, so the view is built on first use, after construction, when this screen can be handed
    // over as its Screen.
    private val screenModel: ScreenView by lazy {
        createScreenModel(screenViewMaker, this)
    }

    override fun onCreate() {
        super.onCreate()
        // Main dispatcher, so StartupFlow.onSplashFinished runs on the UI thread after the
        // one-second wait.
        // The screen's lifecycle scope cancels the wait when the screen is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            // Show the splash for one second before moving on.
            delay(1_000L)
            StartupFlow.onSplashFinished(parentContainer)
        }
    }

    override fun createView(): ScreenView {
        return getScreenModel()
    }

    @JvmName("screenModelView")
    private fun getScreenModel(): ScreenView {
        return screenModel
    }

    companion object {
        /**
         * The screen acts as both the source of the Context and the LifecycleOwner of the view.
         */
        private fun toViewModel(it: Screen): SplashScreenView {
            return SplashScreenView(it.getContext(), it)
        }

        private fun createScreenModel(
            screenViewMaker: (screen: Screen) -> ScreenView,
            splashScreen: SplashScreen
        ): ScreenView { return screenViewMaker(splashScreen) }
    }
}
