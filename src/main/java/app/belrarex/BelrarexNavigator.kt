package app.belrarex

import app.belrarex.dashboard.BelraRexDashboardScreen
import app.core.AppPart
import app.navigation.ScreenStack
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Opens the intro-week part on top of the given stack. The part stays current while one of its
 * dashboards is on the stack; the dashboard switches back to the main part when it leaves.
 */
object BelrarexNavigator {
    fun createScreen(): DeferredActionScreen = BelraRexDashboardScreen.factory()

    fun open(container: ScreenStack?) {
        val stack = container ?: return
        AppPart.setCurrent(AppPart.BELRAREX)
        stack.push(createScreen())
    }
}
