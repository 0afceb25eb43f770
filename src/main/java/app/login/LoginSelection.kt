/*
 * Holds the three login-choice image URLs read from a JSON object, each falling back to an empty
 * string.
 */
package app.login

import app.util.getStringOrThrow
import org.json.JSONObject
import app.util.getStringOrDefault

class LoginSelection(jsonObject: JSONObject) {

    val memberImage: String = jsonObject.getStringOrDefault("memberImage", "")
    val alumnusImage: String = jsonObject.getStringOrDefault("alumnusImage", "")
    val belraRexImage: String = jsonObject.getStringOrDefault("belraRexImage", "")

}
