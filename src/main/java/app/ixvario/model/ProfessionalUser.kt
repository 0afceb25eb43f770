/*
 * Extends UserProfile with company and expertise strings, both private and defaulting to empty.
 */
package app.ixvario.model

import app.util.getStringOrThrow
import org.json.JSONObject

class ProfessionalUser(
    jsonObject: JSONObject,
) : UserProfile(jsonObject) {
    /**
     * The superclass constructor runs first, so every UserProfile field is parsed before these.
     */
    private val company = jsonObject.getStringOrThrow("company", "")
    private val expertise = jsonObject.getStringOrThrow("expertise", "")
}
