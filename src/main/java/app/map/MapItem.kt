/*
 * Reads one JSON object into a map entry with an optional id and image URL and a title that
 * defaults to empty.
 */
package app.map

import app.util.getStringOrDefault
import app.util.getStringOrNull
import org.json.JSONObject

class MapItem(jsonObject: JSONObject) {
    private val id: String? = jsonObject.getStringOrNull("id")
    val title: String = jsonObject.getStringOrDefault("title", "")
    val imageUrl = jsonObject.getStringOrNull("imageUrl")
}
