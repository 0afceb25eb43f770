package app.freshmen

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.replaceAll
import app.core.AppContextProvider
import app.events.Freshman
import app.ui.compose.SearchPresenter
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * The freshmen list: the user's favourite freshmen first (GET normezo/freshmen/favorites, left out
 * while a search is applied), then all freshmen page by page (GET normezo/freshmen, with q while
 * searching).
 */
class FreshmenViewModel(lifecycleOwner: LifecycleOwner) : SearchPresenter(lifecycleOwner) {

    private val favorites = mutableStateListOf<Freshman>()
    private var favoritesRequest: NetworkRequest? = null

    val searchText get() = searchResultsFlow
    val alert get() = dialog

    val primaryItems: List<Freshman>
        get() = if (isEmpty2) favorites else emptyList()

    val secondaryItems: List<Freshman>
        get() = items.filterIsInstance<Freshman>()

    fun start() {
        onRefresh = { refreshFavorites(); loadPage(false) }
        onLoadMore = { loadPage(true) }
        startObserving()
    }

    /** Reloads everything when the list is older than 30 minutes or a refresh was requested. */
    fun refresh() = refreshIfStale {
        forceRefresh = false
        refreshFavorites()
        loadPage(false)
    }

    fun requestRefresh(force: Boolean) {
        forceRefresh = force
    }

    fun refreshFavorites() {
        favoritesRequest?.cancel()
        favoritesRequest = PagedListRequest2(
            pageSize = -1,
            path = "normezo/freshmen/favorites",
            parser = ::Freshman,
            onSuccess = { _, list -> favorites.replaceAll(list) },
            onError = { _, _ -> onAfterRequestFailure(false, AppContextProvider.context) { refreshFavorites() } }
        )
    }

    override fun onSearchQueryChanged() {
        loadPage(false)
    }

    /** With [more] the next page is appended, otherwise the list restarts at the first page. */
    private fun loadPage(more: Boolean) {
        cancelRequest()
        resetPaging(more)
        request = PagedListRequest2(
            page = pageNumber,
            path = "normezo/freshmen",
            parameters = getRequestArgsWithSearchQuery(),
            parser = ::Freshman,
            onSuccess = { count, list -> onItemsLoaded(more, count, list) },
            onError = { _, _ -> onAfterRequestFailure(more, AppContextProvider.context) { loadPage(more) } }
        )
    }

    fun stop() {
        cancelRequest()
        favoritesRequest?.cancel()
    }

    fun pause() {
        dismissDialog()
    }
}
