package app.shop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.catalog.Category
import app.catalog.Offer
import app.ui.compose.LazyListViewModel

/**
 * Per-category list state. The category is replaceable so a reload can keep this instance.
 */
open class ShopCategoryViewModel(private var category: Category) : LazyListViewModel() {
    private val items = mutableStateListOf<ShopListItem>()
    /**
     * Clicks are ignored until setOnItemClicked is called.
     */
    private var onItemClicked: (Offer) -> Unit = ::noOpItemClick

    fun getOnItemClicked(): (Offer) -> Unit = onItemClicked
    fun getItems() = items
    fun getCategory() = category

    fun setOnItemClicked(onItemClicked: (Offer) -> Unit) {
        this.onItemClicked = onItemClicked
    }

    fun setCategory(category: Category) {
        this.category = category
    }

    private fun noOpItemClick(offer: Offer) {

    }

    private var loading by mutableStateOf(false)
    /**
     * Returned by getSections. It is a separate list from items, which the screen rebuilds.
     */
    private val sections = mutableStateListOf<ShopListItem>()
    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun getSections() = sections
}
