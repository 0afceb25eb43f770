/*
 * Parses a guest house from JSON: text and flag fields, an optional image list and a list of
 * label/value properties wrapped in PropertyList. The nested HousePropertyFactory and
 * GuestHouseFactory expose this parsing as JsonParser instances, so callers can hand them to array
 * helpers such as parseJsonArray.
 */
package app.events

import app.compose.extensions.getStringList
import app.compose.extensions.parseJsonArray
import app.json.JsonParser
import app.properties.PropertyList
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import java.util.UUID
import org.json.JSONObject

open class GuestHouse(jsonObject: JSONObject) {
    /**
     * id and title are read without a second argument, unlike the optional text fields below.
     */
    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title")
    val subtitle = jsonObject.getStringOrThrow("subtitle", "")
    val description = jsonObject.getStringOrThrow("description", "")
    val imageUrl = jsonObject.getStringOrNull("imageUrl")
    /** The photo slider of the house detail; empty when the house has a single image. */
    val images: List<String> = jsonObject.getJsonArrayOrNull("images")?.getStringList().orEmpty()
    val full = jsonObject.getBooleanOrThrow("isFull", false)
    /**
     * A missing properties array gives an empty PropertyList rather than null.
     */
    val properties: PropertyList<HouseProperty> = PropertyList.of(
        jsonObject.getJsonArrayOrNull("properties")
            ?.parseJsonArray(HouseProperty.FACTORY)
            ?: emptyList()
    )

    val canEdit = jsonObject.getBooleanOrThrow("canEdit", false)
    val canAddEvents = jsonObject.getBooleanOrThrow("canAddEvents", false)

    val isFavorite = jsonObject.getBooleanOrThrow("isFavorite", false)
    /**
     * Computed once at construction from id, e.g. id h7 gives favorite_h7.
     */
    val favoriteKey = "favorite_$id"

    class HouseProperty(
        private val id: String,
        val label: String,
        val value: String,
    ) {
        companion object {
            val FACTORY = HousePropertyFactory()
        }

        class HousePropertyFactory : JsonParser<HouseProperty> {
            override fun parse(jsonObject: JSONObject): HouseProperty {
                // Each parse gets a fresh random id, so two properties with equal label and value
                // still get distinct ids.
                val id = UUID.randomUUID().toString()
                val label = jsonObject.getStringOrThrow("label")
                val value = jsonObject.getStringOrThrow("value", "")
                return HouseProperty(id, label, value)
            }
        }
    }

    companion object {
        val FACTORY = GuestHouseFactory()
    }

    class GuestHouseFactory : JsonParser<GuestHouse> {
        override fun parse(jsonObject: JSONObject): GuestHouse {
            return GuestHouse(jsonObject)
        }
    }
}
