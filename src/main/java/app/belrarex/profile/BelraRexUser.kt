/*
 * Holds a profile user parsed from JSON by the companion parser. The parser requires an id and
 * fills the other text fields with empty strings when they are absent, while birthday and image
 * stay nullable.
 */
package app.belrarex.profile

import app.compose.extensions.fromEpochSeconds
import app.util.getLongOrNull
import app.util.getStringOrThrow
import app.util.getStringOrNull
import org.json.JSONObject
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.Period
import app.json.JsonParser
import app.util.getStringOrDefault

data class BelraRexUser(
    val id: String,
    val firstName: String,
    val infix: String,
    val lastName: String,
    val fullName: String,
    val subtitle: String,
    val birthDate: OffsetDateTime?,
    val emailAddress: String,
    val phoneNumber: String,
    val introduction: String,
    val imageUrl: String?
) {
    /**
     * Counts whole years from the birth date to today's local date, so a birth date one day short
     * of 30 years gives 29. It is computed once at construction and declared outside the
     * constructor, so equals ignores it.
     */
    val age: Int? = birthDate?.let {
        Period.between(it.toLocalDate(), LocalDate.now()).years
    }

    companion object : JsonParser<BelraRexUser> {
        /**
         * The infix comes from the "prefix" key and the birth date from epoch seconds under
         * "birthday".
         */
        override fun parse(jsonObject: JSONObject): BelraRexUser {
            return BelraRexUser(
                getStringOrThrow(jsonObject, "id"),
                getStringOrDefault(jsonObject, "firstName", ""),
                getStringOrDefault(jsonObject, "prefix", ""),
                getStringOrDefault(jsonObject, "lastName", ""),
                getStringOrDefault(jsonObject, "fullName", ""),
                getStringOrDefault(jsonObject, "subtitle", ""),
                getLongOrNull(jsonObject, "birthday")?.fromEpochSeconds(),
                getStringOrDefault(jsonObject, "email", ""),
                getStringOrDefault(jsonObject, "phone", ""),
                getStringOrDefault(jsonObject, "introduction", ""),
                getStringOrNull(jsonObject, "imageUrl")
            )
        }
    }
}
