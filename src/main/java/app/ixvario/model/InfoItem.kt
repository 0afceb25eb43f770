/*
 * Models an info entry with a title, optional text and image, an online-only flag and any attached
 * Document objects.
 */
package app.ixvario.model

import app.compose.extensions.mapJsonObjects
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import java.util.UUID
import org.json.JSONObject

class InfoItem(jsonObject: JSONObject) {
    /**
     * Random on each construction, so parsing the same JSON twice gives two different ids.
     */
    private val id = UUID.randomUUID().toString()
    val title: String = jsonObject.getStringOrThrow("title")
    val text: String = jsonObject.getStringOrThrow("text", "")
    val image: String? = jsonObject.getStringOrNull("image")
    /**
     * A var with a false fallback, so callers can change it after parsing.
     */
    var isOnlineOnly: Boolean = jsonObject.getBooleanOrThrow("isOnlineOnly", false)
    /**
     * An absent "documents" array gives an empty list, never null.
     */
    val documents: List<Document> = jsonObject.getJsonArrayOrNull("documents")?.mapJsonObjects {
        Document(it)
    } ?: emptyList()
}
