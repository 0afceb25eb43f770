/*
 * Drives a searchable guest house list. Favorites are kept in houses, ahead of the paged results
 * in the inherited items. Query changes, filter changes and refreshes all go through
 * refreshHouses. On an unfiltered load that the session allows, it fetches favorites and then the
 * houses; otherwise it fetches the houses alone. Each load first cancels the request held in the
 * shared field. startObserving wires refresh, paging and the GuestHouse listener, and onDestroy
 * removes that listener.
 */
package app.weltetec

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppContextProvider
import app.core.EventBus
import nl.fentevex.base.networking.requests.PagedListRequest
import app.compose.extensions.mergeUpdatedElements
import app.compose.extensions.replaceAll
import app.events.GuestHouse
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject
import app.ui.compose.SearchPresenter
import app.normezo.NormezoSession

class NormezoHousesPresenter(private val lifecycleOwner: LifecycleOwner) :
    SearchPresenter(lifecycleOwner) {

    val filters = NormezoHousesFilterView(::onFilterSelectionChanged)
    var houses = mutableStateListOf<GuestHouse>()
        private set

    /**
     * True while any filter has items or a search text is given; it also hides the footer.
     */
    private val filtering by derivedStateOf { needsRefresh() }
    val footerVisible by derivedStateOf { hasHouses() }

    private fun refreshHouses(showMainDialog: Boolean = false) {
        // Nothing loads while search is inactive, so earlier filter and query changes are dropped.
        if (!isSearchActive) return
        // A fresh, unfiltered load fetches the favorites before the houses
        if (!showMainDialog && !isFiltering() && NormezoSession.canCheckInForGuestHouse()) {
            // Houses load only after favorites succeed; a failure's retry dialog repeats the
            // favorites call with the same continuation.
            loadFavorites {
                loadHouses(false)
            }
        } else {
            loadHouses(showMainDialog)
        }
    }

    private fun hasHouses(): Boolean {
        // Only loadFavorites replaces houses, so favorites can remain while filtering; this check
        // hides the footer then.
        return houses.isNotEmpty() && !isFiltering()
    }

    private fun isFiltering(): Boolean {
        return filtering
    }

    private fun needsRefresh(): Boolean {
        return filters.hasItems() || !isEmpty2
    }

    private fun onItemsUpdated(updated: List<GuestHouse>) {
        // Only items is merged by id; houses is left as loaded.
        items.mergeUpdatedElements(updated) { (it as GuestHouse).id }
    }

    private fun loadFavorites(onDone: () -> Unit) {
        request?.cancel()
        isRefreshing = true
        // Favorites are requested with no search or filter parameters, so neither narrows them.
        request = (
            PagedListRequest2<GuestHouse>(
                pageSize = -1,
                path = "normezo/houses/favorites",
                parser = GuestHouse.FACTORY::parse,
                onSuccess = { _, list ->
                    isRefreshing = false
                    houses.replaceAll(list)
                    onDone()
                },
                onError = { _, _ ->
                    isRefreshing = false
                    dialog = (AlertDialog.retryCancelDialog {
                        loadFavorites(onDone)
                    })
                }
            )
        )
    }

    private fun loadHouses(showDialog: Boolean) {
        request?.cancel()
        val params = getRequestArgsWithSearchQuery().toMutableList()
        if (filters.hasItems()) {
            // Example: selected filters with ids a and b add the pair filter to "a,b".
            params.add("filter" to filters.getAvailableItems().joinToString(",") { it.id })
        }

        // resetPaging runs before pageNumber is read, so the request sends the page it leaves.
        resetPaging(showDialog)
        request = (
            PagedListRequest2<GuestHouse>(
                page = pageNumber,
                path = "normezo/houses",
                parameters = params,
                parser = { parseHouse(it) },
                onSuccess = { page, loaded ->
                    onItemsLoaded(showDialog, page, loaded)
                },
                onError = { _, _ ->
                    onAfterRequestFailure(showDialog, AppContextProvider.context) {
                        loadHouses(showDialog)
                    }
                }
            )
        )
    }

    private fun parseHouse(item: JSONObject): GuestHouse {
        return GuestHouse(item)
    }

    fun onFilterSelectionChanged() {
        refreshHouses()
    }

    fun refreshIfNeeded() {
        if (needsRefresh) {
            refreshHouses()
        }
    }

    fun reloadFavorites() {
        loadFavorites { }
    }

    // region SearchPresenter

    override fun onSearchQueryChanged() {
        refreshHouses()
    }

    override val itemCount: Int
        get() = houses.size + items.size + if (footerVisible) 2 else 0

    // endregion
    // region Lifecycle

    override fun startObserving() {
        super.startObserving()

        onRefresh = { refreshHouses() }
        // Passing true skips the favorites step and forwards true to resetPaging and
        // onItemsLoaded.
        onLoadMore = {
            if (shouldLoadMore()) {
                refreshHouses(true)
            }
        }

        val listeners = EventBus.listeners
        val list = listeners[GuestHouse::class] ?: ArrayList()
        // Registered for GuestHouse events so edits elsewhere are merged via onItemsUpdated.
        @Suppress("UNCHECKED_CAST")
        list.add(::onItemsUpdated as (List<Any>) -> Unit)
        listeners[GuestHouse::class] = list
    }

    fun onPause() {
        filters.cancelRequest()
    }

    /**
     * The listener is kept until destroy, so edits saved on screens pushed above this one are
     * merged too.
     */
    fun onDestroy() {
        val listeners = EventBus.listeners
        val list = listeners[GuestHouse::class] ?: ArrayList()
        (list as MutableCollection<Any>).remove(::onItemsUpdated)
        listeners[GuestHouse::class] = list
    }

    // endregion

}
