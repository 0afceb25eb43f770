/*
 * Holds an image reference whose URL may be null; the id is read but kept private.
 */
package app.ixvario.model

import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class ImageAsset(jsonObject: JSONObject) {
    private val id = jsonObject.getStringOrThrow("id")
    val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")
}
