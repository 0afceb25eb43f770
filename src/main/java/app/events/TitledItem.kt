/*
 * Has the same shape as LabeledOption: reads id and the JSON key label into an IdTitleItem's id
 * and title, with FACTORY as its JsonParser.
 */
package app.events

import app.json.JsonParser
import app.ui.compose.IdTitleItem
import app.util.getStringOrThrow
import org.json.JSONObject

class TitledItem(jsonObject: JSONObject) : IdTitleItem {
    override val id = jsonObject.getStringOrThrow("id")
    override val title = jsonObject.getStringOrThrow("label")

    companion object {
        val FACTORY = TitledItemFactory()
    }

    class TitledItemFactory : JsonParser<TitledItem> {
        override fun parse(jsonObject: JSONObject): TitledItem {
            return TitledItem(jsonObject)
        }
    }
}
