/*
 * Builds a catalog category from a JSON object, reading its id and title and turning each object
 * in its "subCategories" array into a Section.
 */
package app.catalog

import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class Category(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrNull(name = "id")
    val title = jsonObject.getStringOrThrow(name = "title", default = "")
    /**
     * When getJsonArrayOrNull gives null, the category gets an empty list rather than null.
     */
    val subCategories = jsonObject.getJsonArrayOrNull(name = "subCategories")
        ?.mapJsonObjects { jsonObject -> createItem(jsonObject = jsonObject) }
        ?: emptyList()

    private fun createItem(jsonObject: JSONObject): Section {
        return Section(jsonObject = jsonObject)
    }
}
