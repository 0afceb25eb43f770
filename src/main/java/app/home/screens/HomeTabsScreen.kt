/*
 * Builds the home screen's bottom tab bar from a few fixed tabs plus tabs that depend on the
 * current session's user status. Each tab gets a lambda instead of a finished screen, so the
 * private factory methods build a screen only when a tab's createScreen is invoked. The session is
 * read while the tabs list is initialised, so the set of tabs matches the session at the time this
 * screen is constructed. selectFirst uses the constructor argument to choose the starting tab.
 */
package app.home.screens

import app.core.AppContextProvider
import app.events.GuestHouse
import eventtab.EventTabScreen
import app.freshmen.GuestListScreen
import app.guesthouse.GuestHouseScreen
import app.normezo.NormezoSession
import app.weltetec.NormezoHousesScreen
import app.house.HouseScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.forms3.ProfileScreen
import normezo.freshmen.detail.FreshmenDetailPresenter
import app.main.Icons
import app.main.StringIds
import settings.SettingsScreen
import app.tabs.BaseTabBarTab
import app.tabs.BottomBarScreen
import util.getStringResource

/**
 * The title argument is never shown as text; selectFirst passes it to selectTabById, so it has to
 * match a tab id, and "tabEventId" is the only id set on a tab here.
 */
class HomeTabsScreen(private val title: String? = null) : BottomBarScreen() {
    private fun newAboutTab(): DeferredActionScreen = NormezoHousesScreen()
    private fun newNotificationsTab(): DeferredActionScreen = EventTabScreen()
    private fun newCustomTab(guestHouse: GuestHouse): DeferredActionScreen = HouseScreen(guestHouse)
    private fun newSettingsTab(): DeferredActionScreen = SettingsScreen()
    private fun newEventsTab(): DeferredActionScreen = GuestListScreen()
    private fun newGroupsTab(): DeferredActionScreen = GuestHouseScreen()
    /**
     * The session check runs inside the factory, so freshman status is read each time the profile
     * tab's screen is created, not when the tab list is built.
     */
    private fun newProfileTab(): DeferredActionScreen = if (NormezoSession.isFreshman()) FreshmenDetailPresenter("me") else ProfileScreen()

    /**
     * listOfNotNull drops every branch that yields null. For example, a house member with a house
     * who cannot check in gets about, notifications, house, events and profile, which is five
     * tabs. A member whose status has no house loses the third tab entirely, and a non-member gets
     * settings in that slot and no events tab.
     */
    override val tabs = listOfNotNull(
        BaseTabBarTab(
            title = getStringResource(AppContextProvider.getContext(), StringIds.aboutTabTitle),
            icon = Icons.aboutTab,
            createScreen = { newAboutTab() }
        ),
        BaseTabBarTab(
            id = "tabEventId",
            title = getStringResource(AppContextProvider.getContext(), StringIds.notificationsTabTitle),
            icon = Icons.notificationsTab,
            createScreen = { newNotificationsTab() }
        ),
        // House members get a tab for their house, everyone else the settings tab
        if (NormezoSession.getUserStatus()?.isHouseMember != true)
            BaseTabBarTab(
                title = getStringResource(AppContextProvider.getContext(), StringIds.settingsTabTitle),
                icon = Icons.customTab,
                createScreen = { newSettingsTab() }
            )
        else
            NormezoSession.getUserStatus()?.house?.let {
                // The lambda captures the house read here, so the house screen always shows the
                // house the session had when the tab list was built.
                BaseTabBarTab(
                    title = getStringResource(AppContextProvider.getContext(), StringIds.customTabTitle),
                    icon = Icons.customTab,
                    createScreen = { newCustomTab(it) }
                )
            },
        if (NormezoSession.getUserStatus()?.isHouseMember == true)
            BaseTabBarTab(
                title = getStringResource(AppContextProvider.getContext(), StringIds.eventsTabTitle),
                icon = Icons.eventsTab,
                createScreen = { newEventsTab() }
            )
        else
            null,
        if (NormezoSession.canCheckInForGuestHouse())
            BaseTabBarTab(
                title = getStringResource(AppContextProvider.getContext(), StringIds.groupsTabTitle),
                icon = Icons.groupsTab,
                createScreen = { newGroupsTab() }
            )
        else
            null,
        BaseTabBarTab(
            title = getStringResource(AppContextProvider.getContext(), StringIds.profileTabTitle),
            icon = Icons.profileTab,
            createScreen = { newProfileTab() }
        ),
    )

    /**
     * With no title, the base class decides which tab starts selected.
     */
    override fun selectFirst() = if (title != null) {
        selectTabById(title)
    } else {
        super.selectFirst()
    }

    companion object
}
