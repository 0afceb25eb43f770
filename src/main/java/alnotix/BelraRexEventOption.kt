/*
 * Exposes an event option as an IdTitleItem for pickers, reading its title from the "label" key;
 * the companion object supplies the JsonParser.
 */
package alnotix

import app.ui.compose.IdTitleItem
import app.util.JsonParser
import app.util.getStringOrThrow
import org.json.JSONObject

class BelraRexEventOption(
    jsonObject: JSONObject
) : IdTitleItem {

    override val id = jsonObject.getStringOrThrow("id")
    override val title = jsonObject.getStringOrThrow("label")

    companion object : JsonParser<BelraRexEventOption> {
        override fun parse(jsonObject: JSONObject): BelraRexEventOption = BelraRexEventOption(jsonObject)
    }

}
