package app.card

import app.extensions.JsonUtils
import app.util.AmountFormatter
import app.util.DateUtils
import app.util.JsonArrays
import org.json.JSONObject

class TransactionSection(jsonObject: JSONObject) : Keyed {

    val sectionId = JsonUtils.stringOf(jsonObject, "id")
    private val timestamp = JsonUtils.longOf(jsonObject, "timestamp")
    private val date = DateUtils.toOffsetDateTime(timestamp)
    val dateText: String = DateUtils.formatDate(timestamp)
    /**
     * A missing transactions array yields an empty list. The section amount has no default, unlike
     * an item's.
     */
    val transactions = JsonUtils.jsonArrayOf(jsonObject, "transactions")
        ?.let { JsonArrays.mapObjects(it) { jsonObj -> TransactionItem(jsonObj) } } ?: emptyList()
    val amount = JsonUtils.doubleOf(jsonObject, "amount")
    val amountText = AmountFormatter.format(amount)

    override val key = "section-$sectionId"
}
