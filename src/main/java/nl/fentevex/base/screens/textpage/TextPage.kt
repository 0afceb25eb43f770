/*
 * Holds one text page read from a JSON object. Title and text default to an empty string when
 * missing, while id and imageUrl stay null.
 */
package nl.fentevex.base.screens.textpage

import org.json.JSONObject
import app.util.getStringOrThrow
import app.util.getStringOrNull
import app.util.getStringOrDefault

class TextPage(jsonObject: JSONObject) {
    private val id: String? = jsonObject.getStringOrNull("id")
    private val title: String = jsonObject.getStringOrDefault("title", "")
    private val text: String = jsonObject.getStringOrDefault("text", "")
    private val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")
    fun getImageUrl(): String? {
        return imageUrl
    }

    fun getText(): String {
        return text
    }

    fun getTitle(): String {
        return title
    }
}
