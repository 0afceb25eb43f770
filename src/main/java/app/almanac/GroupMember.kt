/*
 * Builds a group member from a JSON object by handing it to the Member constructor, then reading
 * subtitle, a start and end year, role and three permission flags with the app's throwing getters.
 */
package app.almanac

import app.ixvario.model.Member
import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

class GroupMember(jsonObject: JSONObject) : Member(jsonObject) {

    val userSubtitle: String =
            jsonObject.getStringOrThrow("userSubtitle", "")

    val startYear: Int =
            jsonObject.getIntOrThrow("startYear", -1)

    val endYear: Int =
            jsonObject.getIntOrThrow("endYear", -1)

    val role: String =
            jsonObject.getStringOrThrow("role", "")

    /**
     * The three flags are read with no second argument, unlike the strings and years, and this
     * JSON key differs from the property name.
     */
    val addedToGroup: Boolean =
            jsonObject.getBooleanOrThrow("isAddedToGroup")

    val canDelete: Boolean =
            jsonObject.getBooleanOrThrow("canDelete")

    val canEditGroupAdmin: Boolean =
            jsonObject.getBooleanOrThrow("canEditGroupAdmin")

}
