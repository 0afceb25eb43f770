package app.weltetec

import app.ui.compose.FilterController
import nl.fentevex.base.models.normezo.NormezoHousesFilterOption
import nl.fentevex.base.networking.requests.PagedListRequest2

/** Loads the filter options for the houses list. */
internal class NormezoHousesFilterView(onSelectionChanged: () -> Unit) : FilterController(onSelectionChanged) {

    override fun applyFilter() {
        // Cancel any earlier load so a late response cannot overwrite newer options.
        request?.cancel()
        setLoading(true)

        val request = PagedListRequest2(
            pageSize = -1,
            endpoint = "normezo/houses/filterOptions",
            objectFactory = NormezoHousesFilterOption.Companion::parse,
            callback = { _, items ->
                applyOptions(items)
            },
            negativeCallback = { _, _ ->
                showSheet()
            }
        )
        setRequest(request)
    }
}
