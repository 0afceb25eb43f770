package app.guesthouse.checkin

import app.core.AppConfig
import Fb.A_2
import app.events.GuestHouseCheckIn
import app.util.jsonObjectOf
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
     * The request starts as soon as it is constructed. Callers keep the reference only to cancel
     * it.
     */
    init {
        start()
    }

    /**
     * The path uses the house id of the check-in given to this request, not anything read from the
     * scanned code.
     */
    override fun getUrl(): String {
        return AppConfig.instance.urls.apiUrlWithPath(
            "normezo/guestHouse/houseCheckIns/${guestHouseCheckIn.house.id}/checkQR"
        )
    }

    /**
     * The body holds the scanned text, unchanged, under the key "qrCode".
     */
    override fun buildRequest(): A_2 {
        return A_2.a_2().q(getUrl()).k(
            jsonObjectOf("qrCode" to scannedQRCode).toRequestBody()
        ).b()
    }

    override fun parseResponse(jsonObject: JSONObject): GuestHouseCheckIn {
        return GuestHouseCheckIn.FACTORY.fromJson(jsonObject)
    }
}
