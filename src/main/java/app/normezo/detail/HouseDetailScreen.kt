/*
 * Shows one house as a tabbed screen with an info tab and an events page, both created lazily and
 * drawn through HouseDetailTopBar. The screen starts hidden. onStart resets the tabs every time,
 * while onResume resets them on every resume except the first. A handler registered in EventBus
 * under GuestHouse pushes any updated house with the same id into both tabs, and onDestroy removes
 * it.
 */
package app.normezo.detail

import app.core.EventBus
import app.events.GuestHouse
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import nl.fentevex.base.screens.base.DeferredActionScreen

open class HouseDetailScreen(
    private var house: GuestHouse
) : BaseScreen() {

    private val pageLazy = lazy { HouseDetailPage(house, context, this) }
    private val page get() = pageLazy.value
    protected open val infoTab by lazy { HouseDetailViewModel(house) }
    private val topBarLazy = lazy { HouseDetailTopBar(context, this) }
    /**
     * This flag stays true until the first onResume consumes it, so that resume does not call
     * resetTabs.
     */
    private var skipNextResume = true

    /**
     * The info tab comes first and the events page second.
     */
    private val tabsLazy = lazy { listOf(infoTab, page) }

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    protected fun isFirstLoad() = skipNextResume

    override val screenView get() = topBarLazy.value

    /**
     * The screen's copy and both tabs are updated together, so every part holds the same house.
     */
    open fun changeHouse(newHouse: GuestHouse) {
        house = newHouse
        infoTab.house = newHouse
        page.house = newHouse
    }

    override val tabs: List<BaseScreen2> get() {
        return tabsLazy.value
    }

    private fun onItemsUpdated(list: List<GuestHouse>) {
        // A list without a house of this id leaves the screen unchanged.
        list.find { it.id == this.house.id }?.let { changeHouse(it) }
    }

    override fun onResume() {
        super.onResume()
        if (skipNextResume) {
            skipNextResume = false
            return
        }

        resetTabs()
    }

    private fun resetTabs() {
        screenView.tabs.forEach { it.onEnter() }

        screenView.notifyCurrentPageShown()
    }

    override fun onStart() {
        super.onStart()

        resetTabs()
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { parentContainer?.pop() }

        val listeners = EventBus.listeners
        // If nothing is registered for GuestHouse yet, a new list is created and stored back.
        val list = listeners[GuestHouse::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.add(this::onItemsUpdated as (List<Any>) -> Unit)
        listeners[GuestHouse::class] = list
    }

    override fun onDestroy() {
        super.onDestroy()

        val listeners = EventBus.listeners
        // Removes the same handler that installInsetsListener registered.
        val list = listeners[GuestHouse::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.remove(this::onItemsUpdated as (List<Any>) -> Unit)
        listeners[GuestHouse::class] = list
    }
}
