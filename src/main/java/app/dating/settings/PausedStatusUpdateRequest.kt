/*
 * Builds a JSON PATCH request to dating/profiles/me with body {"isPaused": isPaused}, parsing the
 * response into a DatingProfile for onSuccess.
 */
package app.dating.settings

import dating.DatingProfile
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest2

class PausedStatusUpdateRequest(
    isPaused: Boolean,
    onSuccess: (DatingProfile) -> Unit,
    onFailure: (String?, Int?) -> Unit,
) : JsonRequest2<DatingProfile>(
    path = "dating/profiles/me",
    parseResponseFunction = DatingProfile.Companion::parse,
    onSuccess = onSuccess,
    onFailure = onFailure,
    method = { patch(it) },
    body = jsonObjectOf("isPaused" to isPaused),
)
