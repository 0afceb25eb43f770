/*
 * Holds one dashboard tile parsed from a JSON object: its id, title, optional image URL and a type
 * resolved against a fixed set of API strings. The companion object lets code that expects a
 * JsonParser build items from JSON objects.
 */
package alnotix

import app.util.JsonParser
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

open class BelraRexDashboardItem(
    jsonObject: JSONObject
) {

    val id = jsonObject.getStringOrThrow("id")
    /**
     * The API string is lowercased before matching, so "PhotoAlbums" resolves to PhotoAlbums. A
     * type string that matches no entry throws JSONException, which aborts construction of the
     * whole item.
     */
    val type = jsonObject.getStringOrThrow("type").lowercase().let { apiType ->
        DashboardItemType.entries.find { it.apiType == apiType }
            ?: throw JSONException("BelraRexDashboardItem: type not found: $apiType")
    }
    val title = jsonObject.getStringOrThrow("title")
    val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")

    companion object : JsonParser<BelraRexDashboardItem> {
        override fun parse(jsonObject: JSONObject): BelraRexDashboardItem = BelraRexDashboardItem(jsonObject)
    }

    enum class DashboardItemType(
        val apiType: String
    ) {
        Program("program"),
        Houses("houses"),
        News("news"),
        PhotoAlbums("photoalbums"),
        Contact("contact")
    }

}
