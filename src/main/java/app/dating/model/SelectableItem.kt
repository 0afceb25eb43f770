package app.dating.model

import app.ui.compose.IdTitleItem
import app.util.getStringOrNull
import org.json.JSONObject

/**
 * Missing keys leave id or title null instead of failing.
 */
open class SelectableItem(jsonObject: JSONObject): IdTitleItem {
    override val id = jsonObject.getStringOrNull("id")
    override val title = jsonObject.getStringOrNull("title")
}
