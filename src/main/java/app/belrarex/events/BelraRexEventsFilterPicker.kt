package app.belrarex.events

import app.ui.compose.FilterController
import nl.fentevex.base.models.belrarex.BelraRexEventsFilterOption
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Filter controller for intro week events; loads its filter options
 * from the "events/filterOptions" endpoint.
 */
class BelraRexEventsFilterPicker(
    onSelectionChanged: () -> Unit,
) : FilterController(onSelectionChanged) {

    override fun applyFilter() {
        // Cancels any earlier request so its response cannot apply outdated options.
        this.request?.cancel()
        this.isLoading = true
        // On success the loaded options are applied; on failure the sheet is still shown.
        this.request = PagedListRequest2(
            perPage = -1,
            path = "events/filterOptions",
            parser = BelraRexEventsFilterOption.Companion::parse,
            onSuccessAfterGet = { _, items -> applyOptions(items) },
            onFailureGetOrRefresh = { _, _ -> showSheet() },
        )
    }
}
