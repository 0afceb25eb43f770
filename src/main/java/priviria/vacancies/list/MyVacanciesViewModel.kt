/*
 * Reuses the shared vacancies view model but loads the current user's own vacancies from their
 * endpoint, one page at a time.
 */
package priviria.vacancies.list

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.guest.filter.PriviRiaVacanciesViewModel
import app.priviria.vacancies.PriviRiaVacancySelector
import dalnono.PriviRiaVacancy
import nl.fentevex.base.networking.requests.PagedListRequest2

class MyVacanciesViewModel(context: Context, lifecycleOwner: LifecycleOwner, filterBottomSheetHandler: PriviRiaVacancySelector) :
    app.guest.filter.PriviRiaVacanciesViewModel(context, lifecycleOwner, filterBottomSheetHandler) {

    override fun fetchVacancies(isLoadMore: Boolean) {
        // Any request still running is cancelled first so that an older response cannot overwrite
        // the newer one.
        request?.cancel()
        setLoading(isLoadMore)

        // On failure the retry calls fetchVacancies() with no arguments.
        val request = PagedListRequest2(path = "priviria/vacancies/me", parser = PriviRiaVacancy.Parser::parse, page = pageNumber, onSuccess = { count, items -> onItemsLoaded(isLoadMore, count, items) }, onError = { _, _ ->  onAfterRequestFailure(isLoadMore, context) { fetchVacancies() }  })

        sendRequest(request)
    }

}
