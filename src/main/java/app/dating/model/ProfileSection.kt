/*
 * Builds a profile section from a JSON object, turning each object in its items array into a
 * PromoBanner.
 */
package app.dating.model

import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

open class ProfileSection(jsonObject : JSONObject) {
    val id = jsonObject.getStringOrNull("id")
    val title = jsonObject.getStringOrThrow("title", "")
    /**
     * A missing items array gives an empty list rather than null.
     */
    val items : List<PromoBanner> = jsonObject.getJsonArrayOrNull("items")?.mapJsonObjects { PromoBanner(it) }.orEmpty()
}
