/*
 * Holds a QR code string and its expiry time, parsed from JSON by QrCodeFactory.
 */
package app.events

import app.json.JsonParser
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

class QrCode(
    val qrCode: String,
    val expirationMillis: Long,
) {

    companion object {
        val FACTORY = QrCodeFactory()
    }

    class QrCodeFactory : JsonParser<QrCode> {
        override fun parse(jsonObject: JSONObject): QrCode {
            return QrCode(
                qrCode = jsonObject.getStringOrThrow("qrCode"),
                expirationMillis = jsonObject.getLongOrThrow("expirationTimestamp") * 1000,
            )
        }
    }

}
