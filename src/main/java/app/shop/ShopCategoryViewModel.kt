/*
 * Holds the state of one shop category page: the category, the rows shown for it, the handler for
 * offer clicks, and loading and selection flags. The loading and selection flags are Compose
 * state, so UI that reads them redraws when they change. The screen replaces the category and
 * refills the rows after each load. It sets the click handler when it creates the model.
 */
package app.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.catalog.Category
import app.catalog.Offer
import app.ui.compose.LazyListViewModel

open class ShopCategoryViewModel(private var category: Category) : LazyListViewModel() {
    private val shopItems = mutableStateListOf<ShopListItem>()
    /**
     * Defaults to a handler that does nothing, so a click before setOnItemClicked is called is
     * simply ignored.
     */
    private var onItemClicked: (Offer) -> Unit = ::noOpItemClick

    fun getOnItemClicked(): (Offer) -> Unit = onItemClicked
    @JvmName("getShopItems")
    fun getItems() = shopItems
    fun getCategory() = category

    fun setOnItemClicked(onItemClicked: (Offer) -> Unit) {
        this.onItemClicked = onItemClicked
    }

    fun setCategory(category: Category) {
        this.category = category
    }

    private fun noOpItemClick(offer: Offer) {

    }

    /**
     * Backed by mutableStateOf, so changes made through setLoading trigger recomposition of
     * readers of isLoading.
     */
    private var loading by mutableStateOf(false)
    private val sections = mutableStateListOf<ShopListItem>()
    fun isLoading() = loading

    @JvmName("applyLoading")
    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun getSections() = sections

    /** Whether this category's page is the one showing; only that page shows its alert. */
    private var selected by mutableStateOf(false)
    fun isSelected() = selected

    @JvmName("applySelected")
    fun setSelected(selected: Boolean) {
        this.selected = selected
    }
}
