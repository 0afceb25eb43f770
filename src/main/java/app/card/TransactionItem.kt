/*
 * Parses one transaction from a JSON object into display-ready fields, formatting the amount once
 * at construction. The list key prefixes the id, so id 7 gives transaction-7, which stays distinct
 * from section-7 for a section with the same id.
 */
package app.card

import app.compose.extensions.formatCurrency
import app.compose.extensions.formatLocalizedDateTime
import app.compose.extensions.fromEpochSeconds
import app.ui.compose.KeyedListAdapter.Keyed
import app.util.getDoubleOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject
import java.time.OffsetDateTime

class TransactionItem(jsonObject: JSONObject) : Keyed {

    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title", "")
    private val timestamp = jsonObject.getLongOrThrow("timestamp")
    private val date: OffsetDateTime = timestamp.fromEpochSeconds()
    private val dateText: String = date.formatLocalizedDateTime()
    val amount = jsonObject.getDoubleOrThrow("amount", 0.0)
    val amountText = amount.formatCurrency()

    override val key = "transaction-$id"
}
