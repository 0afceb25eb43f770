/*
 * Fetches a single user profile and parses it, picking the concrete type from the current role.
 */
package nl.fentevex.base.networking.requests

import okhttp3.Response as ApiCall
import app.ixvario.model.ProfessionalUser
import app.ixvario.model.UserProfile
import core.AppConfig
import app.core.UserRole
import org.json.JSONObject

class UserRequest(

    private val userId: String? = null,
    private val isSelf: Boolean = false,
    onSuccess: (UserProfile) -> Unit,
    onFailure: (String, Int?) -> Unit

) : ObjectRequest<UserProfile>(onSuccess, onFailure) {

    override fun parseResponse(jsonObject: JSONObject): UserProfile {
        // An Alumnus role produces a ProfessionalUser; every other role produces a plain
        // UserProfile.
        return if (UserRole.getCurrentRole() == UserRole.Alumnus)
            ProfessionalUser(jsonObject)
        else
            UserProfile(jsonObject)
    }

    override val url: String
        get() = AppConfig.instance.urls.apiUrlWithPath("users/${if(isSelf) "me" else userId}")

    /**
     * The request starts as soon as the object is built. The constructor properties are set before
     * init runs, so url already resolves correctly.
     */
    init {
        execute()
    }
}
