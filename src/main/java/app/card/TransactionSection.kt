/*
 * Parses one dated group of transactions from JSON, turning its nested transactions array into
 * TransactionItem objects and precomputing the group total and formatted date for the section
 * header.
 */
package app.card

import app.compose.extensions.formatCurrency
import app.compose.extensions.formatEpochSecondsDate
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.mapJsonObjects
import app.ui.compose.KeyedListAdapter.Keyed
import app.util.getDoubleOrThrow
import app.util.getJsonArrayOrNull
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

class TransactionSection(jsonObject: JSONObject) : Keyed {

    val id = jsonObject.getStringOrThrow("id")
    private val timestamp = jsonObject.getLongOrThrow("timestamp")
    private val date = timestamp.fromEpochSeconds()
    val dateText: String = formatEpochSecondsDate(timestamp)
    /**
     * A missing transactions array becomes an empty list instead of null, so callers can use
     * firstOrNull and lastOrNull without null checks.
     */
    val items = jsonObject.getJsonArrayOrNull("transactions")
        ?.let { it.mapJsonObjects { jsonObj -> TransactionItem(jsonObj) } } ?: emptyList()
    val amount = jsonObject.getDoubleOrThrow("amount")
    val amountText = amount.formatCurrency()

    override val key = "section-$id"
}
