/*
 * Parses one invitable-user entry: the same JSON object feeds both the Member and the two flags,
 * which InviteUserList uses for sectioning (isFollowing) and for the ids it records as already
 * going (isGoing).
 */
package app.calendar.invite

import app.ixvario.model.Member
import app.json.JsonParser
import app.util.getBooleanOrThrow
import org.json.JSONObject

data class CalendarInvitableUserSummary(
    val userSummary: Member,
    val isFollowing: Boolean,
    val isGoing: Boolean
) {
    companion object : JsonParser<CalendarInvitableUserSummary> {
        override fun parse(jsonObject: JSONObject): CalendarInvitableUserSummary {
            return CalendarInvitableUserSummary(
                userSummary = Member(jsonObject),
                isFollowing = jsonObject.getBooleanOrThrow("isFollowing", false),
                isGoing = jsonObject.getBooleanOrThrow("isGoing", false)
            )
        }
    }
}
