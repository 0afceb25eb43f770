/*
 * Provides a selection list on top of PagedListScreen, keeping the chosen options in the list of
 * the PickerScreenView that backs it. The picker is filled with starting items and preselected
 * items when the insets listener is installed, and taps are routed through toggleItem. Tapping
 * select reports the current selection and then closes the screen.
 */
package app.picker

import nl.fentevex.base.screens.base.PagedListScreen

abstract class ItemSelectionScreen(
    private val initialItems: List<OptionItem>? = null,
    private val toggleOnRepeat: Boolean = false,
    private val selectedItems: List<OptionItem> = listOf(),
    private val onSelected: (List<OptionItem>) -> Unit
) : PagedListScreen<Any>() {

    /**
     * Casts on every access, so listView must be a PickerScreenView before any picker call runs.
     */
    private val picker: PickerScreenView
        get() = listView as PickerScreenView

    /**
     * Copied into the picker only when installInsetsListener runs, so it must be set before then.
     */
    var canBeEmpty = false

    init {
        visibility = Visibility.GONE
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        picker.canBeEmpty = canBeEmpty
        picker.onSelectClicked = { selectClicked() }

        initialItems?.let {
            picker.items.addAll(it)
        }

        picker.selectedItems.addAll(selectedItems)
    }

    override fun onItemClicked(item: Any) {
        toggleItem(item as OptionItem)
    }

    // Multi-select toggles the item; single-select replaces the selection,
    // or clears it when the item is tapped again and an empty selection is allowed.
    protected open fun toggleItem(item: OptionItem) {
        // Matches by id, so a different instance with the same id counts as already selected.
        val selected = picker.selectedItems.firstOrNull { it.id == item.id }

        if (toggleOnRepeat) {
            if (selected != null) {
                picker.selectedItems.remove(selected)
            } else {
                picker.selectedItems.add(item)
            }
        } else {
            // Single-select example: with [A] selected, tapping B gives [B], and tapping A again
            // gives [] if canBeEmpty is set, or [A] otherwise.
            if (canBeEmpty && selected != null) {
                picker.selectedItems.clear()
            } else {
                picker.selectedItems.clear()
                picker.selectedItems.add(item)
            }
        }
    }

    /**
     * Passes the picker's current selection to onSelected, then pops this screen if it has a
     * parent container.
     */
    fun selectClicked() {
        onSelected(picker.selectedItems)
        parentContainer?.pop()
    }
}
