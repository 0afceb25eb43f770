package app.login

import jsonutils.getStringOrDefault
import org.json.JSONObject

/**
 * Each image URL falls back to an empty string when its key is missing.
 */
class LoginSelection(jsonObject: JSONObject) {

    val memberImage: String = jsonObject.getStringOrDefault("memberImage", "")
    val alumnusImage: String = jsonObject.getStringOrDefault("alumnusImage", "")
    val belraRexImage: String = jsonObject.getStringOrDefault("belraRexImage", "")

}
