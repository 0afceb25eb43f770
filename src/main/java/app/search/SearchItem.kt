/*
 * Parses one search result from a JSON object, defaulting absent optional fields and deriving its
 * date and category.
 */
package app.search

import app.compose.extensions.fromEpochSeconds
import app.util.getBooleanOrThrow
import app.util.getLongOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import java.time.OffsetDateTime

class SearchItem(jsonObject: JSONObject) {
    val id: String = jsonObject.getStringOrThrow("id")
    val title: String = getStringOrThrow(jsonObject, "title", "")
    val subtitle: String = getStringOrThrow(jsonObject, "subtitle", "")
    /**
     * A missing date falls back to the current time in whole epoch seconds.
     */
    val timestamp: Long = getLongOrNull(jsonObject, "date") ?: (System.currentTimeMillis() / 1000)
    val date: OffsetDateTime = timestamp.fromEpochSeconds()
    val multipleDays: Boolean = getBooleanOrThrow(jsonObject, "isMultipleDays", false)
    val imageUrl = getStringOrThrow(jsonObject, "imageUrl", "")
    val typeName: String = getStringOrThrow(jsonObject, "type", "")

    /**
     * An unrecognized type makes fromApiType throw JSONException out of this constructor.
     */
    val type: SearchItemType = SearchItemType.fromApiType(typeName)
}
