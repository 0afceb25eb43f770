package app.ui.compose

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import app.core.AlertDialog
import nl.fentevex.base.networking.requests.NetworkRequest

/**
 * Observable filter state: expanded and loading flags, the two item lists,
 * the current dialog and the derived `hasItems` flag. Holds the running
 * request so it can be cancelled.
 */
abstract class FilterController(
    private val onSelectionChanged: () -> Unit,
) {
    /**
     * Kept only so cancelRequest can cancel it; subclasses set it when they start a request.
     */
    protected var request: NetworkRequest? = null

    private val expandedState = mutableStateOf(false)
    private val loadingState = mutableStateOf(false)
    private val selectedItems = mutableStateOf<List<IdTitleItem>>(listOf())
    private val availableItems = mutableStateOf<List<IdTitleItem>>(listOf())
    private val sheetState = mutableStateOf<AlertDialog?>(null)
    /**
     * Recomputed only when the availableItems list changes, and true for any non-empty list.
     */
    private val hasItemsState = derivedStateOf { availableItems.value.isNotEmpty() }

    fun isExpanded() = expandedState.value
    fun isLoading() = loadingState.value
    fun getSelectedItems() = selectedItems.value
    fun getAvailableItems() = availableItems.value
    fun hasItems() = hasItemsState.value
    fun getSheetState() = sheetState.value
    fun getOnSelectionChanged() = onSelectionChanged

    fun expand() { expandedState.value = true }
    fun collapse() { expandedState.value = false }

    fun setSelectedItems(items: List<IdTitleItem>) { selectedItems.value = items }
    fun setAvailableItems(items: List<IdTitleItem>) { availableItems.value = items }
    fun setLoading(value: Boolean) { loadingState.value = value }
    fun setSheetState(dialog: AlertDialog?) { sheetState.value = dialog }
    /**
     * Does nothing when no request has been stored.
     */
    fun cancelRequest() { request?.cancel() }
    /**
     * Ends the loading state and replaces the selection with the given options.
     */
    fun applyOptions(filterOptions: List<IdTitleItem>) {
        setLoading(false)
        setSelectedItems(filterOptions)
    }
    /**
     * Clears loading first. Retry runs applyFilter, and cancel collapses when nothing is selected.
     */
    fun showSheet() {
        setLoading(false)
        setSheetState(
            AlertDialog.retryCancelDialog(
                onCancelClicked = ::collapseIfNoSelection,
                onRetryClicked = ::onFilterRequested,
            )
        )
    }

    fun setExpanded(value: Boolean) { expandedState.value = value }

    /** Subclass-specific: loads the options; run when the sheet opens and on retry. */
    abstract fun applyFilter()

    /**
     * Pairs the filter key with the comma-joined ids of the available items,
     * or returns an empty list when there are none.
     */
    fun buildRequestArgs(filterKey: String = "filter"): List<Pair<String, String>> =
        if (hasItems()) {
            // Available ids "3" and "7" give the pair filter to "3,7".
            listOf(filterKey to getAvailableItems().joinToString(",") { it.id })
        } else emptyList()

    /**
     * The dialog argument is unused; it is there only so the function fits the dialog action
     * callback.
     */
    private fun collapseIfNoSelection(@Suppress("UNUSED_PARAMETER") dialog: AlertDialog) {
        if (getSelectedItems().isEmpty()) {
            collapse()
        }
    }

    private fun onFilterRequested(@Suppress("UNUSED_PARAMETER") dialog: AlertDialog) {
        applyFilter()
    }
}
