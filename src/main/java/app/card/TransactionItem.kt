package app.card

import app.extensions.JsonUtils
import app.util.AmountFormatter
import app.util.DateUtils
import org.json.JSONObject
import java.time.OffsetDateTime

class TransactionItem(jsonObject: JSONObject) : Keyed {

    val transactionId = JsonUtils.stringOf(jsonObject, "id")
    val title = JsonUtils.stringOrDefault(jsonObject, "title", "")
    private val timestamp = JsonUtils.longOf(jsonObject, "timestamp")
    private val date: OffsetDateTime = DateUtils.toOffsetDateTime(timestamp)
    private val dateText: String = DateUtils.formatDateTime(date)
    /**
     * A missing title becomes "" and a missing amount becomes 0.0, which then formats as the shown
     * amount.
     */
    val amount = JsonUtils.doubleOrDefault(jsonObject, "amount", 0.0)
    val amountText = AmountFormatter.format(amount)

    /**
     * The prefix keeps item keys apart from section keys, e.g. id "7" gives "transaction-7" versus
     * "section-7".
     */
    override val key = "transaction-$transactionId"
}
