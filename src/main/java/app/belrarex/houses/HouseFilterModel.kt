package app.belrarex.houses

import app.ui.compose.FilterController
import alnotix.BelraRexHouseOption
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
        request?.cancel()
        setLoading(true)

        // Assigning to request keeps it cancellable by the next applyFilter() call.
        request = PagedListRequest2(
            path = "houses/filterOptions",
            page = -1,
            parser = BelraRexHouseOption::parse,
            onSuccess = { _, items ->
                applyOptions(items)
            },
            onError = { _, _ ->
                showSheet()
            }
        )
    }
}
