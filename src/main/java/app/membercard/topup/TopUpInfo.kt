/*
 * Holds the top-up screen's text and its products, parsed from JSON. When getJsonArrayOrNull gives
 * null for "products", the list is empty rather than null; otherwise each array entry goes through
 * the TopUpProduct parser.
 */
package app.membercard.topup

import app.compose.extensions.parseJsonArray
import app.util.JsonParser
import app.util.getJsonArrayOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

data class TopUpInfo(
    val text: String,
    val products: List<TopUpProduct>
) {
    companion object : JsonParser<TopUpInfo> {
        override fun parse(jsonObject: JSONObject): TopUpInfo {
            val text = jsonObject.getStringOrThrow("text", "")
            val products = jsonObject.getJsonArrayOrNull("products")?.let {
                it.parseJsonArray(TopUpProduct)
            } ?: listOf()
            return TopUpInfo(text = text, products = products)
        }
    }
}
