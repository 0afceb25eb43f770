package app.dating.model

import app.ui.compose.IdTitleItem
import app.util.getStringOrNull
import org.json.JSONObject

/**
 * Missing keys leave id or title empty instead of failing.
 */
open class SelectableItem(jsonObject: JSONObject): IdTitleItem {
    override val id = jsonObject.getStringOrNull("id").orEmpty()
    override val title = jsonObject.getStringOrNull("title").orEmpty()
}
