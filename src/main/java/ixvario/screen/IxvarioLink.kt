package ixvario.screen

import app.config.ItemType
import app.core.AppConfig
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a link to a category/grouping of ixvario items.
 * Used by /ixvario to populate the hub-level category list.
 */
class IxvarioLink(jsonObject: JSONObject) {

    private val id: String = getStringOrThrow(jsonObject, "id")
    val title: String = getStringOrThrow(jsonObject, "title")
    val imageUrl: String? = getStringOrNull(jsonObject, "imageUrl")

    // If set, this category has exactly one pre-selected item
    val singleItemId: String? = getStringOrNull(jsonObject, "singleItemId")

    // Parsed from "type" field string (lowercase) -> IxvarioStructure.itemTypes
    val type: ItemType

    init {
        // The type string is lowercased before lookup, so "House" and "house" match. A type absent
        // from the configured structure throws JSONException instead of producing a link.
        val typeString = getStringOrThrow(jsonObject, "type").lowercase()
        type = AppConfig.currentUserSettings.ixvarioStructure.itemTypes[typeString]
            ?: throw JSONException("Unknown ixvario type: $typeString")
    }
}
