/*
 * Parses one category entry from a JSONObject into an option item, with id, title and type
 * required and defaults for the other fields. The type string is lowercased and looked up in the
 * current user's settings structure, and an unknown type throws JSONException, so the entry is not
 * built. The derived getters build display text through the app context's string resources, adding
 * a year range to the title when startYear is positive.
 */
package ixvario.screen

import app.compose.extensions.getStringList
import app.config.ItemType
import app.core.AppContextProvider
import app.core.AppConfig
import app.main.StringIds
import app.picker.OptionItem
import app.util.getBooleanOrThrow
import app.util.getDoubleOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents an item from the ixvario or a subcategory.
 */
open class IxvarioItem protected constructor(jsonObject: JSONObject) : OptionItem {

    // Core fields
    final override val id: String
    final override val title: String
    val subtitle: String
    val description: String
    val imageUrl: String?
    val hasChildren: Boolean
    var canEdit: Boolean
        private set
    val labels: List<String>
    /**
     * -1 marks an absent year; yearRange treats any value not above zero as absent.
     */
    var startYear = -1
    var endYear = -1
    val isGroupAdmin: Boolean

    val type: ItemType
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set

    init {
        // Parse core fields using typed helpers
        id = getStringOrThrow(jsonObject, "id")
        title = getStringOrThrow(jsonObject, "title")
        subtitle = getStringOrThrow(jsonObject, "subtitle", "")
        description = getStringOrThrow(jsonObject, "description", "")
        imageUrl = getStringOrNull(jsonObject, "imageUrl")
        hasChildren = getBooleanOrThrow(jsonObject, "hasChildren", false)
        canEdit = getBooleanOrThrow(jsonObject, "canEdit", false)

        // Labels - parse as list
        labels = getJsonArrayOrNull(jsonObject, "labels")?.getStringList() ?: emptyList()

        // Year fields
        startYear = getIntOrThrow(jsonObject, "startYear", -1)
        endYear = getIntOrThrow(jsonObject, "endYear", -1)

        isGroupAdmin = getBooleanOrThrow(jsonObject, "isGroupAdmin", false)

        // Parse ItemType from type field
        val typeString = getStringOrThrow(jsonObject, "type").lowercase()
        // The lookup uses the settings current at construction, so the key must match a lowercased
        // itemTypes entry, e.g. "House" becomes "house".
        type = AppConfig.currentUserSettings.ixvarioStructure.itemTypes[typeString]
            ?: throw JSONException("Unknown ixvario type")

        // Parse coordinates if the type has them
        if (type.hasCoordinates()) {
            // Coordinates are read only for types that have them; otherwise both stay 0.0, and a
            // missing lat or long also gives 0.0.
            latitude = getDoubleOrThrow(jsonObject, "lat", 0.0)
            longitude = getDoubleOrThrow(jsonObject, "long", 0.0)
        }
    }

    companion object {
        /**
         * Function reference to create, so callers can pass it as a parser without reaching the
         * protected constructor.
         */
        val factory: (JSONObject) -> IxvarioItem = ::create
        fun create(jsonObject: JSONObject): IxvarioItem = IxvarioItem(jsonObject)
    }

    val identifier: String get() = id

    val imageUri: String? get() = imageUrl

    val descriptionText: String get() = description

    val heading: String get() = title

    /**
     * Example: startYear 1990 and endYear 2005 use the both-years format; startYear 1990 with
     * endYear -1 uses the from format; an endYear alone gives null.
     */
    val yearRange: String? get() = when {
        startYear > 0 && endYear > 0 -> AppContextProvider.context.getString(StringIds.year_range_both, startYear, endYear)
        startYear > 0 -> AppContextProvider.context.getString(StringIds.year_range_from, startYear)
        else -> null
    }

    /**
     * Display title including year range if available.
     * Uses displayTitleFormat string for localization support.
     */
    val displayTitle: String
        get() = yearRange?.let {
            // With a year range the title goes through the format string, otherwise the plain
            // title is returned.
            AppContextProvider.context.getString(StringIds.display_title_format, title, it)
        } ?: title
}
