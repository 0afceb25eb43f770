package nl.fentevex.base.models.normezo

import app.json.JsonParser
import app.ui.compose.IdTitleItem
import app.util.getStringOrThrow
import org.json.JSONObject

/** One option of the houses filter sheet: its id goes into the list's filter parameter. */
class NormezoHousesFilterOption(override val id: String, override val title: String) : IdTitleItem {

    companion object : JsonParser<NormezoHousesFilterOption> {
        override fun parse(jsonObject: JSONObject) =
            NormezoHousesFilterOption(jsonObject.getStringOrThrow("id"), jsonObject.getStringOrThrow("title", ""))
    }
}
