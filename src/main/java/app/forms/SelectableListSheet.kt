package app.forms

import app.picker.ItemSelectionScreen
import app.picker.OptionItem

class SelectableListSheet(
    private val title: String,
    items: List<OptionItem>,
    selectedItems: List<OptionItem>,
    canBeEmpty: Boolean = false,
    private val pullToRefreshEnabled: Boolean = true,
    private val onSelected: (List<OptionItem>) -> Unit
) : ItemSelectionScreen(items, canBeEmpty, selectedItems, { onSelected(it) }) {
    private val listView by lazy { SelectableListView(getContext(), this) }

    init {
        // The items come from the constructor, so loading on start is turned off.
        setLoadOnStart(false)
    }

    override fun bindSheet() {
        // The base binding runs first, and the title and pull-to-refresh setting are applied on
        // top of it.
        super.bindSheet()
        getListView().setTitle(title)
        getListView().setPullToRefreshEnabled(pullToRefreshEnabled)
    }

    override fun getListView(): SelectableListView =
        listView
}
