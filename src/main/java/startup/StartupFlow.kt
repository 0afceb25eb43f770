package startup

import app.bottomnav.BottomBarFragment
import app.navigation.ScreenStack

/** What follows a part's splash: the tabs of the current part take the splash's place. */
object StartupFlow {
    fun onSplashFinished(container: ScreenStack?) {
        container?.replaceCurrentScreen(BottomBarFragment())
    }
}
