/*
 * Reads one promo entry from a JSON object when constructed. It pulls the id, title, subtitle and
 * description, plus optional button label, button URL and image, through app.util helpers.
 */
package app.promo

import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import app.util.getOptionalString

class PromoItem(jsonObject: JSONObject) {
    val id: String? = jsonObject.getStringOrNull("id")
    val title: String = jsonObject.getStringOrThrow("title", "")
    val subtitle: String = jsonObject.getStringOrThrow("subtitle", "")
    val description: String = jsonObject.getStringOrThrow("description", "")
    val buttonLabel: String? = jsonObject.getOptionalString("buttonLabel")
    val buttonURL: String? = jsonObject.getOptionalString("buttonURL")
    val image: String? = jsonObject.getOptionalString("image")
}
