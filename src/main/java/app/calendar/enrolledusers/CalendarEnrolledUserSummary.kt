/*
 * Pairs a member with a following flag, both read from one JSON object by the companion parser.
 */
package app.calendar.enrolledusers

import app.ixvario.model.Member
import app.json.JsonParser
import app.util.getBooleanOrThrow
import org.json.JSONObject

data class CalendarEnrolledUserSummary(val userSummary: Member, val isFollowing: Boolean) {

  companion object : JsonParser<CalendarEnrolledUserSummary> {
    override fun parse(jsonObject: JSONObject): CalendarEnrolledUserSummary {
      return CalendarEnrolledUserSummary(
        userSummary = Member(jsonObject),
        isFollowing = jsonObject.getBooleanOrThrow("isFollowing", false)
      )
    }
  }
}
