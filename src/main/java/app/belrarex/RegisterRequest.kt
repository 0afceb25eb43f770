/*
 * Posts to an event's register endpoint and parses the reply into an updated event. Because init
 * calls execute(), constructing an instance is enough to trigger the request, and the caller calls
 * nothing else.
 */
package app.belrarex

import app.compose.extensions.toRequestBody
import app.core.AppConfig
import alnotix.BelraRexEvent
import nl.fentevex.base.networking.requests.ObjectRequest
import okhttp3.Request
import org.json.JSONObject

class RegisterRequest(private val event: BelraRexEvent, onSuccess: (BelraRexEvent) -> Unit, onFailure: (String, Int?) -> Unit, onServerError: ((String, Int?) -> Unit)?):
ObjectRequest<BelraRexEvent>( onSuccess, onFailure, onServerError ) {

    /**
     * The body is an empty JSON object, so the event id in the path is the only input the request
     * sends.
     */
    override fun buildRequest(): Request =
        Request.Builder()
            .url( url )
            .post( JSONObject().toRequestBody() )
            .build()

    override val url: String
        get() = AppConfig.instance.urls.apiUrlWithPath("events/${event.id}/register")

    override fun parseResponse(jsonObject: JSONObject): BelraRexEvent {
        return BelraRexEvent(jsonObject)
    }

    init {
        execute()
    }

}
