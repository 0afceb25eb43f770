/*
 * Registers for an event by POSTing an empty JSON object to the event's register path, then builds
 * a new NormezoEvent from the response JSON and hands it to onSuccess; the three callbacks are
 * passed straight to ObjectRequest.
 */
package app.normezo.event

import app.compose.extensions.toRequestBody
import app.core.AppConfig
import app.core.ApiConfig
import app.events.NormezoEvent
import nl.fentevex.base.networking.requests.ObjectRequest
import okhttp3.Request
import org.json.JSONObject

/**
 * Posts an empty JSON body to the event's register endpoint and parses the returned [NormezoEvent].
 */
class EventRegisterRequest(
    private val event: NormezoEvent,
    onSuccess: (NormezoEvent) -> Unit,
    onError: (String, Int?) -> Unit,
    onNetworkError: ((String, Int?) -> Unit)?
) : ObjectRequest<NormezoEvent>(onSuccess, onError, onNetworkError) {

    override fun buildRequest(): Request {
        return Request.Builder()
            .url(url)
            .post(JSONObject().toRequestBody())
            .build()
    }

    override val url: String
        get() = AppConfig.instance.urls.apiUrlWithPath("normezo/events/${event.id}/register")

    init {
        // Runs during construction, so creating the object starts the request; event is already
        // assigned by then, so url can read its id.
        execute()
    }

    override fun parseResponse(jsonObject: JSONObject) = NormezoEvent(jsonObject)
}
