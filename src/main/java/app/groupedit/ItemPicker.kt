/*
 * Shows a paged, searchable list for choosing items of one type, one at a time or several. Typing
 * turns the refresh indicator on at once, and after a 400 ms pause a changed query starts a new
 * search request whose results fill the list. When years are enabled, a click pushes a detail
 * screen whose result edits and reports the selection. Otherwise a click toggles the item, and
 * confirming reports the selection and pops the screen.
 */
package app.groupedit

import ixvario.screen.IxvarioItem
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.compose.extensions.capitalizeFirst
import app.config.ItemType
import app.core.AppConfig
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.PagedListScreen

class ItemPicker(
	private val apiPath: String,
	private val title: String,
	private val multiSelect: Boolean,
	private val selectedItems: List<IxvarioItem>,
	private val onSelected: (List<IxvarioItem>) -> Unit) : PagedListScreen<Any>() {

	constructor(itemType: ItemType, multiSelect: Boolean = true, selectedItems: List<IxvarioItem>, onSelected: (List<IxvarioItem>) -> Unit)
			: this(itemType.apiPath, itemType.name.capitalizeFirst(), multiSelect, selectedItems, onSelected)

	private val contentView by lazy { createContentView() }

	override val listView get() = contentView

	private var query = ""

	init {
		lifecycleScope.launch {
			repeatOnLifecycle(Lifecycle.State.STARTED) {
				// Collection runs only while the screen is at least STARTED and restarts when it
				// returns there. A debounced query equal to the last loaded one just clears the
				// indicator.
				listView.searchTextFlow
					.onEach { query ->
						listView.isRefreshing = query.length >= listView.minQueryLength || query.isEmpty()

					}
					.debounce(400)
					.collect { query ->
						if (query != this@ItemPicker.query) {
							this@ItemPicker.query = query
							// A non-empty query shorter than minQueryLength is stored, but reload
							// sends no request for it.
							reload(true)
						} else {
							listView.isRefreshing = false
						}
					}
			}
		}
	}

	override fun installInsetsListener() {
		super.installInsetsListener()
		listView.yearsEnabled = AppConfig.currentUserSettings.ixvarioYearsEnabled
		listView.title = title
		// The initial items are copied into the list's own selection, which every later change
		// edits.
		listView.selectedItems.addAll(selectedItems)
		listView.onSelectClicked = { onSelectConfirmed() }
	}

	private fun onItemSelected(item: IxvarioItem) {
		if (listView.yearsEnabled) {
			// Prefers the already-selected copy with the same id, so earlier edits reach the
			// detail screen; the flag says whether it is selected.
			val detailItem = listView.selectedItems.find { item.id == it.id } ?: item
			parentContainer?.push(PersonalGroupEditDetailScreen(detailItem, item.id in listView.selectedItems.map { it.id }) { newItem ->
				updateSelection(item, newItem)
			})
		} else {
			// removeAll returns false when nothing matched. So clicking a selected item deselects
			// it, and clicking an unselected item adds it, after clearing the others in
			// single-select mode.
			if (listView.selectedItems.removeAll { isSameItemId(item,it) }.not()) {
				if (multiSelect.not()) {
					listView.selectedItems.clear()
				}
				listView.selectedItems.add(item)
			}
		}
	}

	private fun updateSelection(item: IxvarioItem, newItem: IxvarioItem?) {
		// A null result removes the item. A non-null result replaces the entry with its id in
		// place, or is added when no entry has that id.
		if (newItem != null) {
			val index = listView.selectedItems.indexOfFirst {newItem.isSameId(it) }
			if (index >= 0) {
				listView.selectedItems[index] = newItem
			} else {
				if (multiSelect.not()) {
					listView.selectedItems.clear()
				}
				listView.selectedItems.add(newItem)
			}

		} else {
			listView.selectedItems.removeAll {item.isSameId(it)}
		}
		// Detail edits are reported at once, without waiting for confirmation.
		onSelected.invoke(listView.selectedItems.toList())
	}

	private fun IxvarioItem.isSameId(other: IxvarioItem):Boolean = id == other.id

	private fun isSameItemId(item: IxvarioItem, it: IxvarioItem) = item.id == it.id

	private fun onSelectConfirmed() {
		onSelected.invoke(listView.selectedItems.toList())
		parentContainer?.pop()
	}

	private fun createContentView() =
		PersonalGroupEditListScreenView(context, this)

	override fun reload(showLoadingThrobber: Boolean) {
		// A non-empty query shorter than the minimum length is not searched
		if (query.length >= listView.minQueryLength || query.isEmpty()) {
			super.reload(showLoadingThrobber)
			val page = page
			request = (
				GroupSearchRequest(apiPath,
					pageNumber = page,
					query = if (query.isEmpty()) null else query,
					onSuccess = {
							count: Int, items: List<IxvarioItem> -> onItemsLoaded(showLoadingThrobber, items)
					},
					onFailure = {
							error: String, code: Int? -> showRetryAlert(showLoadingThrobber)
					}
				))
		}
	}

	override fun onItemClicked(data: Any) {
		onItemSelected(data as IxvarioItem)
	}


}
