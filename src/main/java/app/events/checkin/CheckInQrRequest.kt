/*
 * Posts a scanned QR code to the event's check-in endpoint and turns the JSON reply into an
 * updated event for the success callback.
 */
package app.events.checkin

import okhttp3.Request
import app.events.NormezoEvent
import app.util.jsonObjectOf
import app.core.AppConfig
import app.compose.extensions.toRequestBody
import nl.fentevex.base.networking.requests.ObjectRequest
import org.json.JSONObject

class CheckInQrRequest(
        private val event: NormezoEvent,
        private val scannedQRCode: String,
        onSuccess: (NormezoEvent) -> Unit,
        onFailure: (String, Int?) -> Unit,
        onServerError: (String, Int?) -> Unit
) : ObjectRequest<NormezoEvent>(onSuccess, onFailure, onServerError) {

    /**
     * The request starts as soon as it is constructed, so creating one is enough; callers keep the
     * instance only to cancel it.
     */
    init {
        execute()
    }

    override fun parseResponse(jsonObject: JSONObject) = NormezoEvent(jsonObject)

    override fun buildRequest(): Request {
        val jsonBody = jsonObjectOf("qrCode" to scannedQRCode)

        return Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody())
                .build()
    }

    override val url: String
        get() = AppConfig.instance.urls.apiUrlWithPath("normezo/events/${event.id}/checkIn/checkQR")
}
