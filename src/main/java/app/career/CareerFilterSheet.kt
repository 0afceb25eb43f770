/*
 * Loads the career filter options for the sheet, passing parsed items to applyOptions and showing
 * the sheet on error.
 */
package app.career

import app.dating.model.SelectableItem
import app.ui.compose.FilterController
import nl.fentevex.base.networking.requests.PagedListRequest2

class CareerFilterSheet(onSelectionChanged: () -> Unit) :
        FilterController(onSelectionChanged) {

    override fun applyFilter() {
        // Cancels any earlier request so that an older response cannot apply its options.
        this.request?.cancel()
        setLoading(true)
        this.request =
            PagedListRequest2(
                pageSize = -1,
                path = "careers/filterOptions",
                parser = { SelectableItem(it) },
                onSuccess = { _, items -> applyOptions(items) },
                onError = { _, _ -> showSheet() }
            )
    }
}
