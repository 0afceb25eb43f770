/*
 * Fetches event filter options for the shared FilterController: applyFilter sets loading, then
 * starts a request whose parsed items go to applyOptions and whose failure calls showSheet.
 */
package app.belrarex.events

import app.ui.compose.FilterController
import alnotix.BelraRexEventOption
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Filter controller for intro week events; loads its filter options
 * from the "events/filterOptions" endpoint.
 */
class BelraRexEventsFilterPicker(
    onSelectionChanged: () -> Unit,
) : FilterController(onSelectionChanged) {

    override fun applyFilter() {
        // Drops any request still held before a new one is started.
        this.request?.cancel()
        setLoading(true)
        this.request = PagedListRequest2(
            pageSize = -1,
            path = "events/filterOptions",
            parser = BelraRexEventOption.Companion::parse,
            onSuccess = { _, items -> applyOptions(items) },
            onError = { _, _ -> showSheet() },
        )
    }
}
