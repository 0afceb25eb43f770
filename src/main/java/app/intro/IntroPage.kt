/*
 * Holds one onboarding page, built from a JSON object with getStringOrThrow for id, title and text
 * and getStringOrNull for image.
 */
package app.intro

import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class IntroPage(
    private val id: String,
    val title: String,
    val text: String,
    val image: String?
) {
    constructor(jsonObject: JSONObject) : this(
        getStringOrThrow(jsonObject, "id"),
        getStringOrThrow(jsonObject, "title"),
        getStringOrThrow(jsonObject, "text"),
        getStringOrNull(jsonObject, "image")
    )
}
