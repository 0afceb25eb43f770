package app.bottomnav

import app.config.BottomBar
import app.core.AppConfig
import app.core.AppContextProvider
import app.forms3.ProfileScreen
import app.more.MoreMenuScreen
import app.screens.Screen
import app.tabs.BaseTabBarTab
import app.tabs.BottomBarScreen
import app.util.getStringResource
import dashboard.HomeScreen

/**
 * The main tabs of members and alumni, in the order the config's bottom bar structure gives them;
 * [preselected] opens on that tab instead of the first.
 */
class BottomBarFragment(private val preselected: BottomBar? = null) : BottomBarScreen() {
    private val items = AppConfig.currentUserSettings.bottomBarStructure.list

    override val tabs: List<BaseTabBarTab> = items.map { item ->
        val title = item.title ?: getStringResource(AppContextProvider.context, item.type.label)
        BaseTabBarTab(item.type.name, title, item.type.icon) { createScreen(item.type) }
    }

    /** The stack of the selected tab. */
    val selectedItem get() = selectedScreen

    override fun selectFirst() {
        val index = items.indexOfFirst { it.type == preselected }
        if (index >= 0) selectTab(index) else super.selectFirst()
    }

    private fun createScreen(type: BottomBar): Screen = when (type) {
        BottomBar.Dashboard -> HomeScreen()
        BottomBar.Profile -> ProfileScreen()
        BottomBar.More -> MoreMenuScreen()
    }
}
