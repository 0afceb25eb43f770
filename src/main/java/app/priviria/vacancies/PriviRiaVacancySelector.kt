/*
 * Loads vacancy categories from the server and puts them into a filter controller, which reports
 * selection changes through onSelectionChanged.
 */
package app.priviria.vacancies

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import app.ui.compose.FilterController
import dalnono.PriviRiaVacancyCategory
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Category selection for job market vacancies.
 */
class PriviRiaVacancySelector(
    onSelectionChanged: () -> Unit,
) : FilterController(onSelectionChanged) {
    /**
     * Joins the titles with the default comma-and-space separator, and is recomputed only when
     * state read inside the block changes.
     */
    val summary: String by derivedStateOf { getAvailableItems().joinToString { it.title } }

    override fun applyFilter() {
        // Cancelling the older request first means only the newest response can apply options.
        request?.cancel()
        setLoading(true)

        request = PagedListRequest2(
            page = -1,
            path = "priviria/vacancy-categories",
            parser = PriviRiaVacancyCategory.Parser::parse,
            onSuccess = { _, items -> applyOptions(items) },
            onError = { _, _ -> showSheet() }
        )
    }
}
