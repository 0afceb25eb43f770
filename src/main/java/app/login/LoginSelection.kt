package app.login

import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * Each image URL falls back to an empty string when its key is missing.
 */
class LoginSelection(jsonObject: JSONObject) {

    val memberImage: String = jsonObject.getStringOrThrow("memberImage", "")
    val alumnusImage: String = jsonObject.getStringOrThrow("alumnusImage", "")
    val belraRexImage: String = jsonObject.getStringOrThrow("belraRexImage", "")

}
