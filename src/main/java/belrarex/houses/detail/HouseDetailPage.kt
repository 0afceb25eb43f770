/*
 * Shows one house as a screen with two tabs, house information and events, both built lazily from
 * the house passed in. onCreate registers a listener in EventBus.listeners under the BelraRexHouse
 * class key, and onDestroy removes it from the same list. When a list of houses arrives, the entry
 * with the same id replaces the held house and is handed to both tabs. Each resume after the
 * first, and each onRefresh call, re-enters every tab through the top bar.
 */
package belrarex.houses.detail

import app.core.EventBus
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import alnotix.BelraRexHouse

class HouseDetailPage(private var house: BelraRexHouse) : BaseScreen() {

    /**
     * Tab order is information first, then events.
     */
    override val tabs by lazy { listOf<BaseScreen2>(houseInfoPage, eventsPage) }

    // The first resume comes right after creation, so no refresh is needed then
    private var skipNextRefresh = true

    private val houseInfoPage by lazy { HouseInfoPage(house) }
    /**
     * This screen is passed as the lifecycle owner, so the events page's coroutine collection
     * lives as long as this screen's lifecycle.
     */
    private val eventsPage by lazy { HouseEventsPage(house, context, this) }
    override val screenView by lazy { HouseDetailTopBarView(context, this) }

    override fun onCreate() {
        super.onCreate()
        screenView.onBackButtonClicked = { navigateBack() }
        // Listen for updated houses
        val listener: (List<BelraRexHouse>) -> Unit = ::onItemsUpdated
        val listeners = EventBus.listeners
        val key = BelraRexHouse::class
        // When no list exists yet for the key, a new one is created here and stored at the key
        // below.
        val list = EventBus.listeners[BelraRexHouse::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.add(listener as (List<Any>) -> Unit)
        listeners[key] = list
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRefresh) {
            skipNextRefresh = false
            return
        }
        refreshTabs()
    }

    fun onRefresh() {
        refreshTabs()
    }

    override fun onDestroy() {
        super.onDestroy()
        val listener: (List<BelraRexHouse>) -> Unit = ::onItemsUpdated
        val listeners = EventBus.listeners
        val key = BelraRexHouse::class
        val list = EventBus.listeners[BelraRexHouse::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.remove(listener as (List<Any>) -> Unit)
        listeners[key] = list
    }

    private fun refreshTabs() {
        // Each tab's onEnter decides for itself whether to reload; HouseInfoPage only reloads when
        // its data is over 30 minutes old.
        for (tab in getTopBar().tabs) {
            tab.onEnter()
        }
        getTopBar().notifyCurrentPageShown()
    }

    private fun onItemsUpdated(items: List<BelraRexHouse>) {
        // Only an item with a matching id counts; lists without this house leave the current copy
        // unchanged.
        val updated = items.firstOrNull { it.id == house.id }
        if (updated != null) {
            house = updated
            // Both tabs get the new copy, so the next events request path and the info page's
            // state follow it.
            houseInfoPage.house = updated
            eventsPage.house = updated
        }
    }

    private fun navigateBack() {
        parentContainer?.popToRoot()
    }

    fun getTopBar(): HouseDetailTopBarView = screenView
}
