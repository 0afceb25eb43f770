/*
 * Pushes specific screens onto the nearest screen stack. Each function uses the receiver itself
 * when it is a ScreenStack, otherwise its parentContainer. It then pushes onto the container that
 * findContainer returns. If either step yields null, nothing is pushed and no error is raised.
 */
package app.compose.extensions

import app.alerts.NotificationScreenModel
import app.dating2.DatingProfileScreen
import fentevex.manager.ManagerScreen
import app.navigation.ScreenStack
import app.notifications.screens.NotificationsScreen
import app.screens.Screen
import app.search.SearchFragment
import dating.tabs.DatingTabsScreen
import nl.fentevex.base.screens.priviria.splash.PriviRiaSplashScreen

/**
 * Pushes DatingProfileScreen opened on initialPage, which defaults to the Swipe tab.
 */
public fun Screen.navigateToInitialPage(initialPage: DatingTabsScreen.DatingTab = DatingTabsScreen.DatingTab.Swipe) {
    // The cast is tried first, so a stack screen uses its own findContainer rather than its
    // parent's.
    val stackScreen = this as? ScreenStack ?: parentContainer
    stackScreen?.findContainer()?.push(DatingProfileScreen(initialPage))
}

public fun Screen.navigateToStartScreen() {
    val stackScreen = this as? ScreenStack ?: parentContainer
    stackScreen?.findContainer()?.push(NotificationScreenModel())
}

public fun Screen.navigateToPriviRiaSplash() {
    val stackScreen = this as? ScreenStack ?: parentContainer
    stackScreen?.findContainer()?.push(PriviRiaSplashScreen())
}

public fun Screen.navigateToSecondaryScreen() {
    val stackScreen = this as? ScreenStack ?: parentContainer
    stackScreen?.findContainer()?.push(NotificationsScreen())
}

public fun Screen.navigateToTertiaryScreen() {
    val stackScreen = this as? ScreenStack ?: parentContainer
    stackScreen?.findContainer()?.push(SearchFragment())
}

public fun Screen.navigateToQuaternaryScreen() {
    val stackScreen = this as? ScreenStack ?: parentContainer
    stackScreen?.findContainer()?.push(ManagerScreen())
}
