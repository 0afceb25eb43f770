/*
 * Describes one top-up option by id and title; its parser reads both strings with getStringOrThrow
 * and runs for each entry of TopUpInfo's products.
 */
package app.membercard.topup

import app.util.JsonParser
import app.util.getStringOrThrow
import org.json.JSONObject

data class TopUpProduct(
    val id: String,
    val title: String
) {
    companion object : JsonParser<TopUpProduct> {
        override fun parse(jsonObject: JSONObject): TopUpProduct {
            return TopUpProduct(
                id = jsonObject.getStringOrThrow("id"),
                title = jsonObject.getStringOrThrow("title")
            )
        }
    }
}
