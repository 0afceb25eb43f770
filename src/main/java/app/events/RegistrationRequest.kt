/*
 * Holds one event registration request: an id, the requesting Freshman and a status, with contact
 * getters that read through to the user. The companion parses it from JSON and, unlike
 * NormezoEvent, rejects a status that matches no RegistrationStatus. equals and hashCode cover all
 * three fields.
 */
package app.events

import app.compose.extensions.convertObject
import app.json.JsonParser
import app.util.getJsonObjectOrThrow
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class RegistrationRequest(
	val id: String,
	val user: Freshman,
	val registrationStatus: NormezoEvent.RegistrationStatus
) {
	val userName: String get() = user.displayName
	val userEmail: String get() = user.email
	val userPhone: String get() = user.phone

	companion object RegistrationRequestParser : JsonParser<RegistrationRequest> {
		override fun parse(jsonObject: JSONObject): RegistrationRequest {
			val id = jsonObject.getStringOrThrow("id")
			val user = jsonObject.getJsonObjectOrThrow("user").convertObject { Freshman(it) }
			val status = jsonObject.getStringOrThrow("registrationStatus", "null")
			// For example, "accepted" gives Approved, while an unknown string throws JSONException
			// naming it.
			val registrationStatus = NormezoEvent.RegistrationStatus.values().firstOrNull { it.apiType == status }
				?: throw JSONException("Normezo event registration request has unknown registration status: $status")
			return RegistrationRequest(id, user, registrationStatus)
		}
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		return (other is RegistrationRequest && this.id == other.id && this.user == other.user && this.registrationStatus == other.registrationStatus)
	}

	/**
	 * Mixes the same three fields that equals compares, using the usual 31 multiplier, so equal
	 * requests hash alike.
	 */
	override fun hashCode(): Int {
		var result = id.hashCode()
		result = 31 * result + user.hashCode()
		result = 31 * result + registrationStatus.hashCode()
		return result
	}

	override fun toString(): String {
		return "NormezoEventRegistrationRequest(id=$id, user=$user, registrationStatus=$registrationStatus)"
	}

}
