package app.models

import app.util.getStringOrThrow
import org.json.JSONObject

/** One suspension as the suspensions endpoints give it: a title, a subtitle and an HTML text. */
class Suspension(jsonObject: JSONObject) {
    val id: String = jsonObject.getStringOrThrow("id")
    val title: String = jsonObject.getStringOrThrow("title", "")
    val subtitle: String = jsonObject.getStringOrThrow("subtitle", "")
    val text: String = jsonObject.getStringOrThrow("text", "")
}
