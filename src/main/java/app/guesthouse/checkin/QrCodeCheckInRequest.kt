/*
 * Posts the scanned QR text to a check-in endpoint for one house and turns the JSON reply into a
 * new GuestHouseCheckIn for onSuccess. The three callbacks pass straight through to ObjectRequest.
 */
package app.guesthouse.checkin

import app.core.AppConfig
import okhttp3.Request
import app.events.GuestHouseCheckIn
import app.util.jsonObjectOf
import app.core.ApiConfig
import app.compose.extensions.toRequestBody
import nl.fentevex.base.networking.requests.ObjectRequest
import org.json.JSONObject

/**
 * Request to check in via QR code at a guest house.
 */
class QrCodeCheckInRequest(
    private val guestHouseCheckIn: GuestHouseCheckIn,
    private val scannedQRCode: String,
    onSuccess: (GuestHouseCheckIn) -> Unit,
    onFailure: (String, Int?) -> Unit,
    onResponseError: ((String, Int?) -> Unit)?
) : ObjectRequest<GuestHouseCheckIn>(
    onSuccess, onFailure, onResponseError
) {
    /**
     * Sends the request during construction, so creating an instance is enough to start the call.
     * The constructor properties are already assigned when this runs, so url and buildRequest can
     * read them.
     */
    init {
        execute()
    }

    /**
     * The path embeds the house id; for example, house id 7 gives ".../houseCheckIns/7/checkQR".
     */
    override val url: String
        get() = AppConfig.instance.urls.apiUrlWithPath(
            "normezo/guestHouse/houseCheckIns/${guestHouseCheckIn.house.id}/checkQR"
        )

    /**
     * The POST body is a JSON object whose single key, qrCode, holds the raw scanned text.
     */
    override fun buildRequest(): Request {
        return Request.Builder().url(url).post(
            jsonObjectOf("qrCode" to scannedQRCode).toRequestBody()
        ).build()
    }

    override fun parseResponse(jsonObject: JSONObject): GuestHouseCheckIn {
        return GuestHouseCheckIn.FACTORY.parse(jsonObject)
    }
}
