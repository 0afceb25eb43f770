/*
 * Holds one flag parsed from a JSON object. The companion reads canAddVacancy through
 * getBooleanOrThrow, passing false as its default.
 */
package priviria

import app.json.JsonParser
import app.util.getBooleanOrThrow
import org.json.JSONObject

data class PriviRiaStatus(
    val canAddVacancy: Boolean
) {
    /**
     * This companion is the parser that PriviRiaRepository passes to JsonBodies.awaitParsedJson.
     */
    companion object : JsonParser<PriviRiaStatus> {
        override fun parse(jsonObject: JSONObject): PriviRiaStatus {
            return PriviRiaStatus(
                canAddVacancy = jsonObject.getBooleanOrThrow("canAddVacancy", default = false)
            )
        }
    }
}
