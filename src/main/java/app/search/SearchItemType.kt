/*
 * Maps an API type string to a search category, ignoring case; names configured as ixvario item
 * types also map to IXVARIO.
 */
package app.search

import app.core.AppConfig
import org.json.JSONException

enum class SearchItemType(val apiName: String) {
    USER("user"),
    CALENDAR("calendar"),
    NEWS("news"),
    IXVARIO("ixvario"),
    CAREERS("careers");

    companion object {
        @Throws(JSONException::class)
        fun fromApiType(apiType: String): SearchItemType {
            val type = apiType.lowercase()
            // The fixed API names are checked first, so "News" lowercases to "news" and returns
            // NEWS without the ixvario lookup.
            return entries.firstOrNull { type == it.apiName }
                ?: if (AppConfig.currentUserSettings.ixvarioStructure.itemTypes[type] != null) {
                    IXVARIO
                } else {
                    throw JSONException("SearchItemType $apiType not found")
                }
        }
    }
}
