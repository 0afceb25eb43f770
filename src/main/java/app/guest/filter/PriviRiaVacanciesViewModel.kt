package app.guest.filter

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.priviria.vacancies.PriviRiaVacancySelector
import app.ui.compose.LazyListViewModel
import dalnono.PriviRiaVacancy
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Pages through the job market's vacancies, filtered by the categories chosen in the selector.
 * Loads when its screen starts (again only once stale), on pull-to-refresh and at the list's end.
 */
open class PriviRiaVacanciesViewModel(
    protected val context: Context,
    lifecycleOwner: LifecycleOwner,
    private val filterBottomSheetHandler: PriviRiaVacancySelector
) : LazyListViewModel() {

    /** The loaded vacancies in list order. */
    val vacancies: List<PriviRiaVacancy>
        get() = items.filterIsInstance<PriviRiaVacancy>()

    init {
        onRefresh = { refresh() }
        onLoadMore = { fetchVacancies(true) }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) reload()
        })
    }

    open fun fetchVacancies(isLoadMore: Boolean = false) {
        request?.cancel()
        setLoading(isLoadMore)
        val request = PagedListRequest2(
            page = pageNumber,
            path = "priviria/vacancies",
            parameters = filterBottomSheetHandler.buildRequestArgs(),
            parser = PriviRiaVacancy.Parser::parse,
            onSuccess = { count, items -> onItemsLoaded(isLoadMore, count, items) },
            onError = { _, _ -> onAfterRequestFailure(isLoadMore, context) { fetchVacancies(isLoadMore) } }
        )
        sendRequest(request)
    }

    /** A full load starts again at the first page; loading more keeps the paging. */
    protected fun setLoading(isLoadMore: Boolean) = resetPaging(isLoadMore)

    protected fun sendRequest(request: PagedListRequest2<*>) {
        this.request = request
    }

    /** Reloads from the first page. */
    fun refresh() = fetchVacancies()

    /** Reloads only when the list is stale. */
    fun reload() = refreshIfStale { fetchVacancies() }

    fun pause() = cancelRequest()

    fun destroy() {
        cancelRequest()
        dismissDialog()
    }
}
