/*
 * Shows guest-house check-ins in a sectioned list, loads them through a paged request and opens a
 * detail screen when a row is tapped. installInsetsListener wires the view callbacks and the
 * adapter refresh, and subscribes onItemsUpdated to EventBus under the check-in class. Pushed
 * updates are then merged into the adapter's items by id. restoreInsets and dispatchPause load
 * data when the adapter asks for it. onDestroy cancels the pending request and removes the
 * subscription.
 */
package app.guesthouse

import app.guesthouse.checkin.GuestHouseCheckInScreen
import app.compose.extensions.mergeUpdatedElements
import app.core.AppContextProvider
import app.core.EventBus
import app.ui.compose.SectionedListBuilder
import app.events.GuestHouseCheckIn as NormezoGuestHouseCheckIn
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen

class GuestHouseScreen : DeferredActionScreen() {

    /**
     * The lambdas give each row its section key (dateKey), subtitle (dayLabel) and name (id); the
     * casts assume the adapter holds only check-ins.
     */
    private val adapter = SectionedListBuilder(
        { itemKey(it as NormezoGuestHouseCheckIn) }, { itemSubtitle(it as NormezoGuestHouseCheckIn) }, { itemName(it as NormezoGuestHouseCheckIn) }
    )
    /**
     * Built once on first use, so installInsetsListener and createView share the same view
     * instance.
     */
    private val lazyView = lazy { GuestHouseScreenView(context, this, adapter) }

    override fun installInsetsListener() {
        super.installInsetsListener()
        lazyViewInstance().onBackButtonClicked = { parentContainer?.pop() }
        lazyViewInstance().onItemClicked = ::onItemClicked

        adapter.onRefresh = { fetchCheckIns(first = true) }

        // Register this screen for check-in list updates
        val subscribers = EventBus.listeners
        val type = NormezoGuestHouseCheckIn::class
        val listeners = EventBus.listeners[NormezoGuestHouseCheckIn::class] ?: ArrayList()
        // The bus stores (List<*>) -> Unit callbacks; this cast holds only because the callback is
        // filed under the NormezoGuestHouseCheckIn key.
        @Suppress("UNCHECKED_CAST")
        listeners.add(::onItemsUpdated as (List<Any>) -> Unit)
        // Writing the list back stores the new ArrayList when the class had no entry yet.
        subscribers[type] = listeners
    }

    override fun restoreInsets() {
        super.restoreInsets()
        loadIfNeeded()
    }

    override fun onPause() {
        adapter.dismissDialog()
    }

    override fun createView() = lazyViewInstance()

    override fun dispatchPause() {
        super.dispatchPause()
        loadIfNeeded()
    }

    override fun onDestroy() {
        adapter.cancelRequest()

        // Unregister this screen from check-in list updates
        val subscribers = EventBus.listeners
        val type = NormezoGuestHouseCheckIn::class
        val listeners = EventBus.listeners[NormezoGuestHouseCheckIn::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        listeners.remove(::onItemsUpdated as (List<Any>) -> Unit)
        subscribers[type] = listeners
    }

    private fun lazyViewInstance() = lazyView.value

    private fun itemKey(it: NormezoGuestHouseCheckIn) = it.dateKey

    private fun itemSubtitle(it: NormezoGuestHouseCheckIn) = it.dayLabel

    private fun itemName(it: NormezoGuestHouseCheckIn) = it.id

    private fun itemLabel(it: NormezoGuestHouseCheckIn) = it.id

    /**
     * Elements are matched by id through itemLabel before the adapter is told its items changed.
     */
    private fun onItemsUpdated(items: List<NormezoGuestHouseCheckIn>) {
        adapter.items.mergeUpdatedElements(items) { itemLabel(it as NormezoGuestHouseCheckIn) }
        adapter.onItemsChanged()
    }

    private fun loadIfNeeded() {
        // Both restoreInsets and dispatchPause call this, and it fetches only when the adapter
        // reports needsRefresh.
        if (adapter.needsRefresh) fetchCheckIns(first = true)
    }

    fun fetchCheckIns(first: Boolean) {
        // The adapter receives the inverse flag: first = true passes false here and to
        // onItemsLoaded and onAfterRequestFailure.
        adapter.resetPaging(!first)
        adapter.request = PagedListRequest2(
            pageSize = -1,
            path = "normezo/guestHouse/houseCheckIns",
            parser = NormezoGuestHouseCheckIn.FACTORY::fromJSON,
            onSuccess = { resultCount, items -> adapter.onItemsLoaded(!first, resultCount, items) },
            onError = { _, _ ->
                adapter.onAfterRequestFailure(!first, AppContextProvider.context) { fetchCheckIns(first) }
            }
        )
    }

    fun onItemClicked(item: NormezoGuestHouseCheckIn) {
        // Nothing is pushed when parentContainer is null.
        parentContainer?.push(GuestHouseCheckInScreen(item))
    }
}
