/*
 * Backs the houses list by loading pages of houses into the inherited items and, for members and
 * alumni with no search or filter, first loading their own houses into itemsStateList. start()
 * must run first: it installs the refresh and dismiss callbacks, subscribes to house updates on
 * EventBus and collects debounced search text while the owner is started. Every load goes through
 * loadItems, and cancelRequest stops the pending requests and removes the subscription.
 */
package app.belrarex.houses

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.compose.extensions.mergeUpdatedElements
import app.compose.extensions.replaceAll
import app.core.AppContextProvider
import app.core.EventBus
import app.session.UserRole
import app.session.UserSession
import app.ui.compose.LazyListViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import alnotix.BelraRexHouse
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2

class HousesPresenter(
    private val lifecycleOwner: LifecycleOwner
) : LazyListViewModel() {

    val filter = HouseFilterModel(onSelectionChanged = ::onFilterSelectionChanged)

    /** Request for the user's own houses - see fetchMyHouses() */
    private var meRequest: NetworkRequest? = null
    /**
     * Holds the user's own houses apart from items; both count toward itemCount and both receive
     * EventBus updates.
     */
    val itemsStateList = mutableStateListOf<BelraRexHouse>()

    /** Whether the list is reloaded on the next refreshIfStale(). */
    private var stale = true

    // --- Search ---

    val queryState = MutableStateFlow(TextFieldValue(""))
    /**
     * Emits only when the text changes, not on cursor moves; drop(1) skips the value replayed to
     * each new collector, so restarting collection does not search again.
     */
    val queryFlow: Flow<String> = queryState
        .distinctUntilChanged { old, new -> old.text.contentEquals(new.text) }
        .drop(1)
        .map { it.text }

    private var query = ""
    val minQueryLength = 2

    /** The houses of the main list, below the user's own houses. */
    val houses: List<BelraRexHouse> get() = items.filterIsInstance<BelraRexHouse>()

    fun start() {
        onRefresh = { loadItems() }

        // reset is true here, so loadItems goes straight to fetchHouses and skips the own-houses
        // request.
        onDismiss = {
            if (isRefreshing) loadItems(true)
        }

        // Keep the lists in sync with house updates posted on the event bus.
        EventBus.run {
            // Gets or creates the listener list for BelraRexHouse and writes it back, so other
            // subscribers for that type are kept.
            val listeners = this.listeners[BelraRexHouse::class] ?: mutableListOf()
            listeners.add(::onItemsUpdated as (List<Any>) -> Unit)
            this.listeners[BelraRexHouse::class] = listeners
        }

        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val showingError = queryFlow
                    .onEach {
                        // Typing "a" sets the loading flag false because one character is below
                        // minQueryLength, while "ab" or an empty field sets it true.
                        val succeeded = it.length >= minQueryLength || it.isEmpty()
                        isLoadingItems = succeeded
                    }
                    .debounce(400)
                showingError
                    .collectLatest {
                        // If the debounced text equals the applied query, as after typing "abc"
                        // and deleting back to "ab" within 400 ms, nothing reloads and only the
                        // loading flag is cleared.
                        if (query != it) {
                            query = it
                            loadItems(reset = false)
                        } else {
                            isLoadingItems = false
                        }
                    }
            }
        }
    }

    private fun loadItems(reset: Boolean = false) {
        // Queries shorter than the minimum length are not searched.
        if (this.query.length < minQueryLength && this.query.isNotEmpty())
            return

        // Own houses load only on non-reset loads with no search text or filter selection in a
        // Member or Alumnus session; any other case loads the main list directly.
        if (!reset && !hasActiveFilter() && UserSession.isLoggedInAsAny(
                UserRole.Member,
                UserRole.Alumnus
            )) {
            fetchMyHouses(reset)
        }
        else
            fetchHouses(reset)
    }

    private fun fetchHouses(reset: Boolean) {
        request?.cancel()

        val queryParams = mutableListOf<Pair<String, String>>()

        // All available filter item ids go in one comma-separated value, so ids 3 and 7 give
        // filter=3,7.
        if (filter.hasItems()) {
            val ids = filter.getAvailableItems().joinToString(",") { it.id }
            queryParams.add("filter" to ids)
        }

        if (query.isNotEmpty()) queryParams.add("q" to query)

        resetPaging(reset)
        request = PagedListRequest2(
            path = "houses",
            parameters = queryParams,
            page = pageNumber,
            parser = { BelraRexHouse(it) },
            onSuccess = { totalCount, items -> onItemsLoaded(reset, totalCount, items) },
            onError = { _, _ -> onAfterRequestFailure(reset, AppContextProvider.context, onAlertRetryClicked = { fetchHouses(reset) }) },
        )
    }

    /**
     * Loads the user's own houses into itemsStateList, then loads the main list.
     */
    private fun fetchMyHouses(reset: Boolean) {
        meRequest?.cancel()
        resetPaging(reset)
        // On success the own houses replace itemsStateList before the main list is fetched; on
        // failure the retry repeats the whole chain.
        meRequest = PagedListRequest2(
            path = "houses/me",
            page = -1,
            parser = { BelraRexHouse(it) },
            onSuccess = { _, houses ->
                itemsStateList.replaceAll(houses)
                fetchHouses(reset)
            },
            onError = { _, _ -> onAfterRequestFailure(reset, AppContextProvider.context, onAlertRetryClicked = { fetchMyHouses(reset) }) },
        )
    }

    fun onFilterSelectionChanged() {
        loadItems()
    }

    /**
     * Reads the live field text, not the debounced query, so text still waiting out the debounce
     * already counts.
     */
    fun hasActiveFilter() = queryState.value.text.isNotEmpty() || filter.hasItems()

    /** Marks the list stale when it was last refreshed more than 30 minutes ago. */
    fun markStaleIfOld() {
        if (System.currentTimeMillis() - lastRefreshTime > 1_800_000L) {
            stale = true
        }
    }

    /**
     * Clearing stale first makes repeated calls load once until markStaleIfOld sets it again.
     */
    fun refreshIfStale() {
        if (stale) {
            stale = false
            loadItems()
        }
    }

    override val itemCount: Int
        get() =
            itemsStateList.size + items.size

    override fun cancelRequest() {
        super.cancelRequest()
        meRequest?.cancel()
        filter.cancelRequest()
        EventBus.run {
            val listeners = this.listeners[BelraRexHouse::class] ?: mutableListOf()
            // Removes the onItemsUpdated reference added in start while keeping any other
            // BelraRexHouse listeners.
            listeners.remove(::onItemsUpdated as (List<Any>) -> Unit)
            this.listeners[BelraRexHouse::class] = listeners
        }
    }

    private fun onItemsUpdated(items: List<BelraRexHouse>) {
        // Both lists use the same uniqueKey, so an updated house is matched whether it sits among
        // the own houses or the main list.
        itemsStateList.mergeUpdatedElements(items) { it.uniqueKey() }
        this.items.mergeUpdatedElements(items) { (it as BelraRexHouse).uniqueKey() }
    }
}
