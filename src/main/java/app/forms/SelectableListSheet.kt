/*
 * Item selection screen with a title that reports the chosen options through onSelected. It does
 * not load on start. Its list view receives the title and the pull-to-refresh setting when the
 * insets listener is installed.
 */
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
    override val listView by lazy { SelectableListView(context, this) }

    init {
        loadOnStart = false
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        listView.title = title
        listView.isPullToRefreshEnabled = pullToRefreshEnabled
    }
}
