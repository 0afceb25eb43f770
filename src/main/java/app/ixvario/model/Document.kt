/*
 * Holds one document entry (id, title and document string), with each key read through the
 * single-argument getter.
 */
package app.ixvario.model

import app.util.getStringOrThrow
import org.json.JSONObject

class Document(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title")
    val document = jsonObject.getStringOrThrow("document")
}
