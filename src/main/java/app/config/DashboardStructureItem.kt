/*
 * Turns one dashboard entry in JSON into a DashboardStructureItem with a required type and an
 * optional title. The type name is lowercased before DashboardStructureType.parse matches it.
 */
package app.config

import java.util.Locale

import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

data class DashboardStructureItem(
    val type: DashboardStructureType,
    val title: String?
) {
    companion object {
        fun parse(jsonObject: JSONObject): DashboardStructureItem {
            // Lowercasing with Locale.ROOT lets "News" or "NEWS" match the lowercase keys in
            // DashboardStructureType.parse, whatever the device locale.
            val typeName = jsonObject.getStringOrThrow("type").lowercase(Locale.ROOT)
            val type = DashboardStructureType.parse(typeName)
            val title = jsonObject.getStringOrNull("title")

            return DashboardStructureItem(
                type = type,
                title = title
            )
        }
    }
}
