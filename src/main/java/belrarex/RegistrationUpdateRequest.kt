package belrarex

import app.core.ApiConfig
import app.core.AppConfig
import app.compose.extensions.toRequestBody
import okhttp3.Request as RequestBuilder
import alnotix.BelraRexRegistrationRequest
import nl.fentevex.base.networking.requests.ObjectRequest
import org.json.JSONObject
import util.jsonObjectOf

/**
 * Request to accept or reject an belrarex registration.
 *
 * @param eventId The ID of the event containing the registration.
 * @param registrationRequest The [BelraRexRegistrationRequest] to accept/reject.
 * @param accept True to accept, false to reject.
 */
class RegistrationUpdateRequest(
    private val eventId: String,
    private val registrationRequest: BelraRexRegistrationRequest,
    private val accept: Boolean,
    onSuccess: (BelraRexRegistrationRequest) -> Unit,
    onFailure: (String, Int?) -> Unit,
    onServerError: ((String, Int?) -> Unit)?
) : ObjectRequest<BelraRexRegistrationRequest>(
    onSuccess = onSuccess,
    onFailure = onFailure,
    onServerError = onServerError
) {
    /**
     * For example, eventId "42" and registration id "7" give the path events/42/registrations/7 on
     * the configured API host.
     */
    override val url: String
        get() = AppConfig.instance.urls.apiGeneralUrlWithPath("events/$eventId/registrations/${registrationRequest.id}")

    override fun buildRequest(): RequestBuilder {
        return RequestBuilder.Builder()
            .url(url)
            .post(jsonObjectOf("accept" to accept).toRequestBody())
            .build()
    }

    override fun parseResponse(jsonObject: JSONObject): BelraRexRegistrationRequest {
        return BelraRexRegistrationRequest(jsonObject)
    }

    /**
     * Constructing this object sends the request. The init block runs after the constructor
     * properties are assigned, so url and buildRequest can use them.
     */
    init {
        execute()
    }
}
