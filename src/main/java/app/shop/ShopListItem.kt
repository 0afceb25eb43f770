/*
 * One row of a category list: an offer, an optional section header, and edge flags.
 */
package app.shop

import app.catalog.Offer
import app.catalog.Section

class ShopListItem (
        val section: Section?,
        val offer: Offer,
        val isFirst: Boolean,
        val isLast: Boolean
)
