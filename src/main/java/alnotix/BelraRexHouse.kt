/*
 * Parses a house into its id, texts, optional image, edit flags and a list of label/value
 * properties. Each nested property object goes through HouseProperty's companion parser, and the
 * results are wrapped in a PropertyList. The outer companion object supplies the JsonParser, which
 * BelraRexEvent uses for its nested house.
 */
package alnotix

import app.compose.extensions.parseJsonArray
import app.properties.PropertyList
import app.properties.toPropertyList
import app.util.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import java.util.UUID

open class BelraRexHouse(
    jsonObject: JSONObject
) {

    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title")
    val subtitle = jsonObject.getStringOrThrow("subtitle", "")
    val description = jsonObject.getStringOrThrow("description", "")
    val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")
    /**
     * A missing "properties" array yields an empty PropertyList rather than null, so callers never
     * need a null check.
     */
    val properties: PropertyList<HouseProperty> = jsonObject.getJsonArrayOrNull("properties")?.parseJsonArray(
        parsable = HouseProperty
    ).orEmpty().toPropertyList()
    val canEdit = jsonObject.getBooleanOrThrow("canEdit", false)
    val canAddEvents = jsonObject.getBooleanOrThrow("canAddEvents", false)

    /** Identifies the house across reloads, to merge updated copies into lists. */
    fun uniqueKey() = id

    /**
     * The private id is never read from JSON; the companion parser assigns it.
     */
    class HouseProperty(
        private val id: String,
        val label: String,
        val value: String
    ) {

        companion object : JsonParser<HouseProperty> {
            // Each parsed property gets a fresh random id
            override fun parse(jsonObject: JSONObject): HouseProperty = HouseProperty(
                id = UUID.randomUUID().toString(),
                label = jsonObject.getStringOrThrow("label"),
                value = jsonObject.getStringOrThrow("value", "")
            )
        }

    }

    /**
     * Lets other parsers, such as the one for BelraRexEvent's nested house, build instances
     * through parseObject.
     */
    companion object : JsonParser<BelraRexHouse> {
        override fun parse(jsonObject: JSONObject): BelraRexHouse = BelraRexHouse(jsonObject)
    }

}
