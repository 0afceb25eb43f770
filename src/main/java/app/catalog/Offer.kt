/*
 * Reads one offer from JSON: its text fields, a price, an image, a per-user limit and a list of
 * labels. Each label is parsed by the nested OfferLabel class.
 */
package app.catalog

import app.compose.extensions.mapJsonObjects
import app.util.getDoubleOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class Offer(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrNull(name = "id")
    val title = jsonObject.getStringOrThrow(name = "title", default = "")
    val text = jsonObject.getStringOrThrow(name = "text", default = "")
    val price = jsonObject.getDoubleOrThrow(name = "price", default = 0.0)
    val image = jsonObject.getStringOrNull(name = "image")
    val maxRemainingForUser = jsonObject.getIntOrThrow(name = "maxRemainingForUser", default = 0)
    /**
     * If there is no "labels" array, the offer gets an empty list.
     */
    val labels = jsonObject.getJsonArrayOrNull(name = "labels")
        ?.mapJsonObjects { jsonObject -> createLabel(jsonObject = jsonObject) }
        ?: emptyList()

    private fun createLabel(jsonObject: JSONObject): OfferLabel{
        return OfferLabel(jsonObject = jsonObject)
    }

    class OfferLabel(jsonObject: JSONObject) {
        /**
         * The status is read from the "type" key, not "status". A missing or unrecognised value,
         * such as "hidden", matches no entry and falls back to ENABLED.
         */
        val status = jsonObject
            .getStringOrNull(name = "type")
            .let { status ->
                LabelStatus.entries.find { it.value == status }
            }
            ?: LabelStatus.ENABLED

        val title = jsonObject.getStringOrNull(name = "title")

        /**
         * Each entry's value is the exact string compared against the JSON.
         */
        enum class LabelStatus(val value: String) {
            ENABLED(value = "enabled"),
            DISABLED(value = "disabled");
        }
    }
}
