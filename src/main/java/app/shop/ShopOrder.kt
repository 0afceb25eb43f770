package app.shop

import androidx.compose.runtime.mutableStateListOf
import app.catalog.Offer

/**
 * The cart of one shop: a line per offer the user has touched, in the order they were first
 * added. A line set back to zero stays, so the summary can still raise it again; only lines above
 * zero are ordered. The list is snapshot state, so views reading it recompose on every change.
 */
class ShopOrder private constructor() {

    class Line(val offer: Offer, val quantity: Int)

    val items = mutableStateListOf<Line>()

    /** The line of the offer (matched by id), or null when it was never added. */
    fun lineFor(offer: Offer): Line? = items.firstOrNull { it.offer.id == offer.id }

    fun setQuantity(offer: Offer, quantity: Int) {
        val index = items.indexOfFirst { it.offer.id == offer.id }
        if (index >= 0) items[index] = Line(offer, quantity) else items.add(Line(offer, quantity))
    }

    fun clear() = items.clear()

    companion object {
        private val orders = mutableMapOf<ShopType, ShopOrder>()

        /** The cart of the shop type, shared by its list, detail and summary screens. */
        fun create(shopType: ShopType): ShopOrder = orders.getOrPut(shopType) { ShopOrder() }

        /** Drops the carts of every shop, as on logout. */
        fun clear() = orders.clear()
    }
}
