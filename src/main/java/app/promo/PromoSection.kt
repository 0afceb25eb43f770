/*
 * Builds a titled section from JSON, turning each object in its "items" array into a PromoItem.
 */
package app.promo

import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

open class PromoSection(jsonObject: JSONObject) {
    val id: String? = jsonObject.getStringOrNull("id")
    val title: String = jsonObject.getStringOrThrow("title", "")
    /**
     * A missing items array gives an empty list, never null.
     */
    val items: List<PromoItem> = jsonObject.getJsonArrayOrNull("items")?.mapJsonObjects { PromoItem(it) } ?: listOf()
}
