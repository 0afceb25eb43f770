/*
 * Builds a chat profile from JSON: the user profile is converted from the object itself, and the
 * list of profile fields comes from the app's user settings for the object's userType.
 */
package app.priviria.chatprofile2

import app.ixvario.model.UserProfile
import app.compose.extensions.convertObject
import app.core.AppConfig
import app.member.PersonalInfoItem
import app.config.ProfileConfig.ProfileField
import app.parsing.JsonParser
import app.util.getStringOrNull
import org.json.JSONException
import org.json.JSONObject

data class PriviRiaChatProfile(
	val profile: UserProfile,
	val fields : List<ProfileField>
) {

	companion object : JsonParser<PriviRiaChatProfile> {

		override fun parse(jsonObject: JSONObject): PriviRiaChatProfile {
			val profile = jsonObject.convertObject { UserProfile(it) }
			val userType = jsonObject.getStringOrNull("userType")

			val featureConfig = AppConfig.getUserSettingsForRole(userType)
			// When no settings are found for the userType, the message lambda itself throws
			// JSONException, so callers see that instead of IllegalArgumentException.
			requireNotNull(featureConfig) { throw JSONException("Unknown user type: $userType") }
			val profileConfig = featureConfig.profileConfig
			val fields = profileConfig.fields

			return PriviRiaChatProfile(profile, fields)
		}
	}
}
