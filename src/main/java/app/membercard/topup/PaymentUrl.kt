/*
 * Wraps the payment address from a server response; the companion parser reads the "paymentUrl"
 * string from a JSON object with getStringOrThrow.
 */
package app.membercard.topup

import app.util.JsonParser
import app.util.getStringOrThrow
import org.json.JSONObject

data class PaymentUrl(
    val paymentUrl: String
) {
    companion object : JsonParser<PaymentUrl> {
        override fun parse(jsonObject: JSONObject): PaymentUrl {
            return PaymentUrl(
                paymentUrl = jsonObject.getStringOrThrow("paymentUrl")
            )
        }
    }
}
