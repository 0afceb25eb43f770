/*
 * Unregisters from an event by POSTing an empty JSON object to the event's unregister path, then
 * builds a NormezoEvent from the response for onSuccess; callers may leave out onNetworkError,
 * which defaults to null.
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
 * Posts an empty JSON body to the event's unregister endpoint and parses the returned [NormezoEvent].
 */
class EventUnregisterRequest(
    private val event: NormezoEvent,
    onSuccess: (NormezoEvent) -> Unit,
    onError: (String, Int?) -> Unit,
    onNetworkError: ((String, Int?) -> Unit)? = null
) : ObjectRequest<NormezoEvent>(onSuccess, onError, onNetworkError) {

    init {
        // Called from init, so constructing the object starts the request and no further call is
        // needed.
        execute()
    }

    override fun buildRequest(): Request {
        return Request.Builder()
            .url(url)
            .post(JSONObject().toRequestBody())
            .build()
    }

    override val url: String
        get() = AppConfig.instance.urls.apiUrlWithPath("normezo/events/${event.id}/unregister")

    override fun parseResponse(jsonObject: JSONObject) = NormezoEvent(jsonObject)
}
