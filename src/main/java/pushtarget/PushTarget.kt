package pushtarget

import app.picker.OptionItem
import app.util.getBooleanOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * One option of a push target filter level. An option with sub-options asks for a further level,
 * labelled by its subOptionsTitle.
 */
class PushTarget(jsonObject: JSONObject) : OptionItem {
    override val id: String = jsonObject.getStringOrThrow("id")
    override val title: String = jsonObject.getStringOrThrow("title")
    val hasSubOptions: Boolean = jsonObject.getBooleanOrThrow("hasSubOptions", false)
    val subOptionsTitle: String? = jsonObject.getStringOrNull("subOptionsTitle")
}
