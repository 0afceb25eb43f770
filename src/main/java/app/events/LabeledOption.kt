/*
 * Parses an id/label JSON pair into an IdTitleItem, mapping the JSON key label onto title; FACTORY
 * exposes the constructor as a JsonParser.
 */
package app.events

import app.json.JsonParser
import app.ui.compose.IdTitleItem
import app.util.getStringOrThrow
import org.json.JSONObject

class LabeledOption(jsonObject: JSONObject) : IdTitleItem {
    override val id = jsonObject.getStringOrThrow("id")
    override val title = jsonObject.getStringOrThrow("label")

    companion object {
        val FACTORY = LabeledOptionFactory()
    }

    class LabeledOptionFactory : JsonParser<LabeledOption> {
        override fun parse(jsonObject: JSONObject): LabeledOption {
            return LabeledOption(jsonObject)
        }
    }

}
