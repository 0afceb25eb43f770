/*
 * Base for list view models with a search query, delegating query state, refresh flag and
 * emptiness to a SearchQueryState that calls onSearchQueryChanged when the query changes. Query
 * observation starts only when startObserving is called with the stored lifecycle owner.
 */
package app.ui.compose

import androidx.lifecycle.LifecycleOwner

abstract class SearchPresenter(
    private val lifecycleOwner: LifecycleOwner,
    val pageSize: Int = 2
) : LazyListViewModel() {
	/**
	 * Whether a search is about to run is reported through isLoadingItems.
	 */
	private val searchPagingController = SearchQueryState(pageSize, ::onSearchQueryChanged) { isLoadingItems = it }
	val isSearchActive get() = searchPagingController.isValidQuery

	protected fun getRequestArgsWithSearchQuery(queryParameterName: String = "q") =
		searchPagingController.buildQueryParameter(queryParameterName)

	val searchResultsFlow get() = searchPagingController.queryState

	val isSearchRefreshing get() = searchPagingController.isRefreshing
	val isEmpty2 get() = searchPagingController.isEmpty

	abstract fun onSearchQueryChanged()
	open fun startObserving() {
		searchPagingController.observeQuery(lifecycleOwner)
	}

	/**
	 * Writes only the refresh flag, so isSearchActive, which reads isValidQuery, is unaffected.
	 */
	fun setSearchActive(active: Boolean) {
		searchPagingController.isRefreshing = active
	}
}
