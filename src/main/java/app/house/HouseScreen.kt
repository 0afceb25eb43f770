/*
 * Shows a guest house detail screen that can put a check-in page ahead of the parent's tabs. That
 * page appears only when the session user status has check-in enabled and is house admin. The same
 * check gates the page's upkeep: it refetches check-ins on each resume after the first load, and
 * it gets the new house when the house changes.
 */
package app.house

import app.events.GuestHouse
import app.normezo.NormezoSession
import app.normezo.detail.GuestHousePage
import app.normezo.detail.HouseDetailScreen
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.screens.base.BaseScreen2

class HouseScreen(house: GuestHouse) : HouseDetailScreen(house) {

    private val houseAdapter by lazy { createHouseAdapter(house) }
    /**
     * Computed once on first access, so the tab list keeps whatever isAccountActive and super.tabs
     * gave then, even if the status changes later.
     */
    private val items by lazy { buildItems() }

    init {
        visibility = DeferredActionScreen.Visibility.VISIBLE
    }

    private fun createHouseAdapter(house: GuestHouse): GuestHousePage {
        return GuestHousePage(house)
    }

    // The house page is only shown on top when the account may manage the house.
    private fun buildItems(): List<BaseScreen2> {
        return listOfNotNull(if (isAccountActive()) houseAdapter else null) + super.tabs
    }

    override fun onCreate() {
        super.onCreate()
        screenView.title = getStringResource(context, StringIds.houseScreenTitle)
    }

    override fun onResume() {
        // Check-ins are fetched before super.onResume runs.
        if (!isFirstLoad() && isAccountActive()) {
            houseAdapter.fetchCheckIns(true)
        }
        super.onResume()
    }

    override val tabs: List<BaseScreen2> get() {
        return items
    }

    override fun changeHouse(newHouse: GuestHouse) {
        super.changeHouse(newHouse)
        if (isAccountActive()) {
            houseAdapter.house = newHouse
        }
    }

    fun isAccountActive(): Boolean {
        // Both flags must be exactly true; a null user status counts as inactive.
        return NormezoSession.getUserStatus()?.isCheckingInForGuestHouseEnabled == true &&
            NormezoSession.getUserStatus()?.isHouseAdmin == true
    }
}
