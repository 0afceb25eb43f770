/*
 * Holds one photo's id, matched against selections, and its image value.
 */
package app.photoalbums

import org.json.JSONObject
import app.util.getStringOrThrow

class PhotoItem(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrThrow("id")
    val image = jsonObject.getStringOrThrow("image")
}
