/*
 * Parses a catalog section from JSON and maps each object in its "items" array to an Offer;
 * Category builds these for its sub-categories.
 */
package app.catalog

import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class Section(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrNull(name = "id")
    val title = jsonObject.getStringOrThrow(name = "title", default = "")
    /**
     * If there is no "items" array, the section gets an empty list.
     */
    val items = jsonObject.getJsonArrayOrNull(name = "items")
        ?.mapJsonObjects { jsonObject -> createOffer(jsonObject = jsonObject) }
        ?: emptyList()

    private fun createOffer(jsonObject: JSONObject): Offer {
        return Offer(jsonObject = jsonObject)
    }
}
