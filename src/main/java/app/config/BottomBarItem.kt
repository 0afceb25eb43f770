/*
 * Builds one bottom bar entry from JSON, taking its type from BottomBar.parse and an optional
 * title.
 */
package app.config

import app.util.getStringOrNull
import org.json.JSONObject

data class BottomBarItem(val title: String?, val type: BottomBar) {
    companion object {
        fun parse(jsonObject: JSONObject): BottomBarItem = BottomBarItem(
            type = BottomBar.parse(jsonObject),
            title = jsonObject.getStringOrNull("title"),
        )
    }
}
