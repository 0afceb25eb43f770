/*
 * Parses a wallet card from JSON into a pickable option whose id is the card number. A topUpStatus
 * of exactly "pending" marks a pending top-up, and a missing balance leaves the balance text
 * empty.
 */
package wallet

import app.compose.extensions.formatCurrency
import app.core.AppContextProvider
import app.main.StringIds
import app.picker.OptionItem
import org.json.JSONObject
import app.util.getBooleanOrThrow
import app.util.getDoubleOrNull
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import app.util.getStringOrNull
import app.util.getStringOrDefault

class CardItem(jsonObject: JSONObject) : OptionItem {
    val cardNumber = getStringOrDefault(jsonObject, "cardNumber")
    val isBlocked = jsonObject.getBooleanOrThrow("isBlocked")
    val lastTransaction = getLongOrThrow(jsonObject, "lastTransaction", 0L)
    val topUpPending = getStringOrNull(jsonObject, "topUpStatus") == "pending"
    val balance = getDoubleOrNull(jsonObject, "balance")
    val isRegistrationCard = getBooleanOrThrow(jsonObject, "isRegistrationCard", false)

    private val balanceText = balance?.formatCurrency() ?: ""

    override val id: String? = cardNumber

    /**
     * Registration cards show the bare number. Other cards use a formatted title, resolved once
     * when the item is built.
     */
    override val title: String =
        if (isRegistrationCard) cardNumber else AppContextProvider.getContext().getString(
            StringIds.card_title,
            id,
            balanceText
        )
}
