package app.shop

import app.catalog.Offer
import app.catalog.Section

/**
 * A non-null category marks a subcategory header row; null marks an offer row.
 */
class ShopListItem (
        private val category: Section?,
        private val shopItem: Offer,
        private val isFirst: Boolean,
        private val isLast: Boolean
) {
    fun getCategory() = category
    fun getShopItem() = shopItem
    fun isFirst() = isFirst
    fun isLast() = isLast
}
