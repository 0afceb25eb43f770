package app.search

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.ixvario.detail.ItemDetailScreen
import app.calendar.detail.CalendarDetailScreen
import app.career.CareerItemsScreen
import app.core.AlertDialog
import app.core.AppConfig
import app.main.StringIds
import app.member.UserProfileScreen
import app.util.getStringResource
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import news.NewsDetailScreen
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * SearchFragment lets you search for members, calendar items, news, ixvario items and careers
 */
@OptIn(FlowPreview::class)
class SearchFragment : DeferredActionScreen() {
    /**
     * This holds the most recent request so that a newer query or shortened text can cancel it.
     */
    private var searchRequest: SearchRequest? = null

    private val searchView: SearchScreenView by lazy { SearchScreenView(context, this) }

    init {
        // Make sure that we observe a flow with search text, and then check
        // when we need to actually fire a request based on that, or just show
        // an empty list if there is no search term
        lifecycleScope.launch {
            // This flow will be collected while the lifecycle is at least STARTED, and cancelled on STOPPED
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                searchView.getSearchTextFlow()
                    .onEach {
                        // This runs before debounce, so the spinner appears on every keystroke,
                        // not after the delay.
                        searchView.setRefreshing(it.length >= searchView.getMinQueryLength())
                    }
                    .debounce {
                        // Long enough queries wait for 400 ms of quiet typing. Shorter text passes
                        // with no delay so the list clears at once.
                        if (it.length >= searchView.getMinQueryLength()) {
                            400
                        } else {
                            0
                        }
                    }

                    .collectLatest {
                        // collectLatest abandons work for stale text, but the request was already
                        // started by triggerSearch, which cancels it explicitly.
                        if (it.length >= searchView.getMinQueryLength()) {
                            triggerSearch(it)
                        } else {
                            searchRequest?.cancel()
                            // Short text shows an empty list without the no-results message.
                            searchView.setShowEmptyTextView(false)
                            searchView.getSearchResults().clear()
                        }
                    }
            }
        }
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        searchView.setOnBackButtonClicked { onBackClicked() }
        searchView.setOnItemClick { onItemClicked(it) }
    }

    override fun createView(): SearchScreenView {
        return searchView
    }

    private fun triggerSearch(query: String) {
        searchView.setRefreshing(true)
        searchRequest?.cancel()
        // The constructor fires the call; the reference is kept only for cancellation. The error
        // callback captures query so Retry repeats the same text.
        searchRequest = SearchRequest(query,
            { onSearchResults(it) }, { onSearchError(query) })
    }

    private fun onSearchResults(searchItems: List<SearchItem>) {
        // The no-results message is shown only when a successful response yields no usable items.
        searchView.setShowEmptyTextView(searchItems.isEmpty())
        searchView.setRefreshing(false)
        searchView.getSearchResults().clear()
        searchView.getSearchResults().addAll(searchItems)
    }

    private fun onSearchError(query: String) {
        searchView.setShowEmptyTextView(true)
        searchView.setRefreshing(false)

        AlertDialog().apply {
            setText(getStringResource(context, StringIds.errorMessage))
            setTitle(getStringResource(context, StringIds.errorTitle))
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retrySearch(query)
            }
            setCancelButton(getStringResource(context, StringIds.cancel))
            // The dialog is handed to the view for display; onPause clears it again.
            searchView.setAlertHandler(this)
        }
    }

    private fun retrySearch(query: String) {
        triggerSearch(query)
    }

    private fun onBackClicked() {
        val parent = parentContainer
        parent?.pop()
    }

    /**
     * On item clicked, we can push right screen based on type
     */
    private fun onItemClicked(searchItem: SearchItem) {
        when (searchItem.type) {
            SearchItemType.USER -> {
                parentContainer?.push(UserProfileScreen(searchItem.id))
            }
            SearchItemType.CAREERS -> parentContainer?.push(CareerItemsScreen(searchItem.id))
            SearchItemType.CALENDAR -> parentContainer?.push(CalendarDetailScreen(searchItem.id))
            SearchItemType.NEWS -> parentContainer?.push(NewsDetailScreen(searchItem.id))
            SearchItemType.IXVARIO -> {
                // The raw typeName is tried first, then its lowercased form. If no item type is
                // configured for either, the click does nothing.
                val itemTypes = AppConfig.currentUserSettings.ixvarioStructure.itemTypes
                val ixvarioItemType = itemTypes[searchItem.typeName] ?: itemTypes[searchItem.typeName.lowercase()]
                if (ixvarioItemType != null) {
                    parentContainer?.push(ItemDetailScreen(ixvarioItemType, searchItem.id))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        searchView.setAlertHandler(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        // This stops any search still running when the screen goes away.
        searchRequest?.cancel()
    }
}
