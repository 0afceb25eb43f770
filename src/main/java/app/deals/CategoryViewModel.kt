package app.deals

import app.promo.PromoItem
import app.promo.PromoSection

open class CategoryViewModel(
    /** The category this ViewModel has been bound to. */
    var category: PromoSection,
) {
    var callback: (PromoItem) -> Unit = {}

    /**
     * Read through category on every access, so reassigning category changes items.
     */
    val items: List<PromoItem>
        get() = category.items
}
