package alnotix

import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class BelraRexRegistrationRequest(
    jsonObject: JSONObject
) {

    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title")
    val subtitle = jsonObject.getStringOrThrow("subtitle", "")
    val introduction = jsonObject.getStringOrThrow("introduction", "")
    val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")
    val email = jsonObject.getStringOrThrow("email", "")
    val phone = jsonObject.getStringOrThrow("phone", "")
    /**
     * Unlike BelraRexEvent, a missing or unknown status is an error here: the "null" default
     * matches no status and throws a JSONException.
     */
    val registrationStatus = jsonObject.getStringOrThrow("registrationStatus", "null").let { apiType ->
        BelraRexEvent.RegistrationStatus.entries.find {
            it.apiType == apiType
        } ?: throw JSONException("Intro week event registration request has unknown registration status: $apiType")
    }

}
