package app.belrarex.houses

import app.ui.compose.FilterController
import nl.fentevex.base.models.belrarex.BelraRexHousesFilterOption
import nl.fentevex.base.networking.requests.PagedListRequest2

class HouseFilterModel(
    onSelectionChanged: () -> Unit
) : FilterController(onSelectionChanged) {

    /**
     * Fetches available filter options from the server.
     * Calls applyOptions() on success or showSheet() on failure.
     */
    override fun applyFilter() {
        // Cancelling the pending request first means only the newest options response can reach
        // applyOptions() or showSheet().
        request?.cancelRequest()
        setLoading(true)

        // Assigning to request keeps it cancellable by the next applyFilter() call.
        request = PagedListRequest2(
            requestUrlPath = "houses/filterOptions",
            pageNumber = -1,
            parseItemFunction = BelraRexHousesFilterOption::parse,
            onSuccess = { _, items ->
                applyOptions(items)
            },
            onFailure = { _, _ ->
                showSheet()
            }
        )
    }
}
