/*
 * Holds the ordered bottom bar entries, parsed from a JSON array item by item through
 * BottomBarItem.parse, with a built-in three-entry list used whenever no entries are configured.
 */
package app.config

import app.compose.extensions.mapJsonObjects
import org.json.JSONArray
import org.json.JSONObject

class BottomBarStructure(val list: List<BottomBarItem> = DEFAULT_ITEMS) {
    companion object {
        val DEFAULT_ITEMS: List<BottomBarItem> = listOf(
            BottomBar.Dashboard,
            BottomBar.Profile,
            BottomBar.More,
        ).map { BottomBarItem(title = null, type = it) }

        fun getDefault(): List<BottomBarItem> = DEFAULT_ITEMS

        fun parse(jsonArray: JSONArray): BottomBarStructure {
            // Items keep their array order, so with seven entries take(5) keeps the first five and
            // drops the last two.
            val parsedItems = jsonArray.mapJsonObjects(convert = ::parseItem)
            // At most five items are shown; an empty list falls back to the defaults.
            val items = if (parsedItems.isNotEmpty()) parsedItems.take(5) else getDefault()
            return BottomBarStructure(list = items)
        }

        private fun parseItem(jsonObject: JSONObject): BottomBarItem = BottomBarItem.parse(jsonObject)
    }
}
