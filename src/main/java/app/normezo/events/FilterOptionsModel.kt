/*
 * Fetches the events filter options from "normezo/events/filterOptions". Any earlier request is
 * cancelled before the loading state is set and a new request is stored. Parsed items go to
 * applyOptions, and a failure calls showSheet.
 */
package app.normezo.events

import app.events.TitledItem
import app.ui.compose.FilterController
import nl.fentevex.base.networking.requests.PagedListRequest2

class FilterOptionsModel(onSelectionChanged: () -> Unit) : FilterController(onSelectionChanged) {
    override fun applyFilter() {
        request?.cancel()
        setLoading(true)
        request = PagedListRequest2(
            page = -1,
            path = "normezo/events/filterOptions",
            parser = TitledItem.FACTORY::parse,
            onSuccess = { _, items -> applyOptions(items) },
            onError = { _, _ -> showSheet() }
        )
    }
}
