package app.partswitch

import app.bottomnav.BottomBarFragment
import app.core.AppConfig
import app.core.AppPart
import app.navigation.ScreenStack
import app.screens.Screen

/**
 * Switches between the main part and the lustrum part, each with its own config, theme and API.
 * The whole stack is replaced: the lustrum part opens behind its splash, the main part on its tabs.
 */
object AppPartSwitcher {
    fun switchFromMain(container: ScreenStack?) {
        val root = container?.findContainer() ?: return
        AppPart.setCurrent(AppPart.LUSTRUM)
        root.navigateToNewRoot(AppConfig.instance.lustrumSplashScreen() as Screen)
    }

    fun switchFromLustrum(container: ScreenStack?) {
        val root = container?.findContainer() ?: return
        AppPart.setCurrent(AppPart.MAIN)
        root.navigateToNewRoot(BottomBarFragment())
    }
}
