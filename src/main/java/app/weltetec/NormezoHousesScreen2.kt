package app.weltetec

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppContextProvider
import app.core.EventBus
import extensions.mergeUpdatedElements
import extensions.replaceAll
import models.HospiterenHouse
import nl.fentevex.base.networking.requests.PagedListRequest
import org.json.JSONObject
import app.ui.compose.SearchPresenter
import app.normezo.NormezoSession

class NormezoHousesScreen2(private val lifecycleOwner: LifecycleOwner) :
    SearchPresenter(lifecycleOwner) {

    /**
     * The filter view calls back here whenever its selection changes, which reloads the list.
     */
    val filters = NormezoHousesFilterView(::onFilterSelectionChanged)
    var houses = mutableStateListOf<HospiterenHouse>()
        private set

    /**
     * True while any filter has items or the presenter reports empty; it also hides the footer.
     */
    private val filtering by derivedStateOf { needsRefresh() }
    val footerVisible by derivedStateOf { hasHouses() }

    private fun refreshHouses(showMainDialog: Boolean = false) {
        // Nothing loads while search is inactive, so filter changes and refreshes do nothing then.
        if (!isSearchActive()) return
        // A fresh, unfiltered load fetches the favorites before the houses
        if (!showMainDialog && !isFiltering() && NormezoSession.canCheckInForGuestHouse()) {
            loadFavorites {
                loadHouses(false)
            }
        } else {
            loadHouses(showMainDialog)
        }
    }

    private fun hasHouses(): Boolean {
        // The footer shows only for an unfiltered list that already holds favorites.
        return houses.isNotEmpty() && !isFiltering()
    }

    private fun isFiltering(): Boolean {
        return filtering
    }

    private fun needsRefresh(): Boolean {
        return filters.hasItems() || isEmpty
    }

    private fun onItemsUpdated(updated: List<HospiterenHouse>) {
        // Updates arriving from the EventBus replace entries in items that have the same id.
        items.mergeUpdatedElements(updated) { it.id }
    }

    private fun loadFavorites(onDone: () -> Unit) {
        // Cancels any running request so only one list request stays active.
        activeRequest?.cancel()
        setRefreshing(true)
        setRequest(
            PagedListRequest<HospiterenHouse>(
                pageSize = -1,
                url = "normezo/houses/favorites",
                parser = HospiterenHouse.Companion::parse,
                onSuccess = { _, list ->
                    setRefreshing(false)
                    houses.replaceAll(list)
                    onDone()
                },
                onError = { _, _ ->
                    setRefreshing(false)
                    setDialog(AlertDialog.retryCancelDialog {
                        // The retry passes the same onDone along, so the houses still load after
                        // the favorites succeed.
                        loadFavorites(onDone)
                    })
                }
            )
        )
    }

    private fun loadHouses(showDialog: Boolean) {
        activeRequest?.cancel()
        val params = createParams()
        if (filters.hasItems()) {
            // Filter ids are joined with commas, e.g. ids "a" and "b" become "a,b".
            params.add("filter" to filters.availableItems.joinToString(",") { it.id })
        }

        // Paging restarts here, so a plain refresh begins again from the first page.
        resetPaging(showDialog)
        setRequest(
            PagedListRequest<HospiterenHouse>(
                pageSize = pageSize(),
                url = "normezo/houses",
                params = params,
                parser = { parseHouse(it) },
                onSuccess = { page, loaded ->
                    onItemsLoaded(showDialog, page, loaded)
                },
                onError = { _, _ ->
                    showRetryDialog(showDialog, AppContextProvider.context) {
                        loadHouses(showDialog)
                    }
                }
            )
        )
    }

    private fun parseHouse(item: JSONObject): HospiterenHouse {
        return HospiterenHouse(item)
    }

    fun onFilterSelectionChanged() {
        refreshHouses()
    }

    fun refreshIfNeeded() {
        if (shouldRefresh()) {
            refreshHouses()
        }
    }

    fun reloadFavorites() {
        // The empty callback reloads only the favorites and leaves the houses list untouched.
        loadFavorites { }
    }

    // region SearchPresenter

    override fun onSearchTriggered() {
        refreshHouses()
    }

    /**
     * Favorites, loaded houses and two footer rows, e.g. 3 + 10 + 2 = 15 rows.
     */
    override val itemCount: Int
        get() = houses.size + items.size + if (footerVisible) 2 else 0

    // endregion
    // region Lifecycle

    override fun onStart() {
        super.onStart()

        setOnRefresh { refreshHouses() }
        setOnLoadMore {
            if (canLoadMore()) {
                // Passing true skips the favorites fetch, so load-more only pages through houses.
                refreshHouses(true)
            }
        }

        val listeners = EventBus.listeners
        val list = listeners[HospiterenHouse::class] ?: ArrayList()
        // Registered for HospiterenHouse events so edits elsewhere are merged via onItemsUpdated.
        list.add(::onItemsUpdated as (Any?) -> Unit)
        listeners[HospiterenHouse::class] = list
    }

    override fun onPause() {
        super.onPause()

        filters.cancelRequest()
        val listeners = EventBus.listeners
        val list = listeners[HospiterenHouse::class] ?: ArrayList()
        (list as MutableCollection<Any>).remove(::onItemsUpdated)
        listeners[HospiterenHouse::class] = list
    }

    // endregion

}
