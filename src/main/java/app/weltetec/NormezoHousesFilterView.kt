/*
 * Filter controller for the houses list. It fetches its options from the filterOptions endpoint
 * and passes them to applyOptions, or calls showSheet when the request fails.
 */
package app.weltetec

import app.ui.compose.FilterController
import nl.fentevex.base.models.normezo.NormezoHousesFilterOption
import nl.fentevex.base.networking.requests.PagedListRequest2

/** Loads the filter options for the houses list. */
class NormezoHousesFilterView(onSelectionChanged: () -> Unit) : FilterController(onSelectionChanged) {

    override fun applyFilter() {
        // Cancels any earlier request before a new one starts.
        request?.cancel()
        setLoading(true)

        val request = PagedListRequest2(
            pageSize = -1,
            path = "normezo/houses/filterOptions",
            parser = NormezoHousesFilterOption.Companion::parse,
            onSuccess = { _, items ->
                applyOptions(items)
            },
            onError = { _, _ ->
                showSheet()
            }
        )
        this.request = request
    }
}
