/*
 * Holds a vacancy category's id and title and builds one from JSON, implementing both IdTitleItem
 * and OptionItem.
 */
package dalnono

import app.picker.OptionItem
import app.ui.compose.IdTitleItem
import app.util.getStringOrThrow
import org.json.JSONObject
import parsing.JsonParser

data class PriviRiaVacancyCategory(
    override val id: String,
    override val title: String
): IdTitleItem, OptionItem {

    companion object Parser: JsonParser<PriviRiaVacancyCategory> {

        /**
         * The id is read without a fallback argument, while the title is passed an empty string as
         * its fallback.
         */
        override fun parse(jsonObject: JSONObject) = PriviRiaVacancyCategory(
            id = jsonObject.getStringOrThrow("id"),
            title = jsonObject.getStringOrThrow("title", "")
        )
    }
}
