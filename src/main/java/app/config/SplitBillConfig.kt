/*
 * Parses split-bill settings JSON into SplitBillConfig through the companion parser.
 */
package app.config

import app.util.getIntOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject
import parser.JsonParser

data class SplitBillConfig(
  val groupMemberInviteLimit: Int = 0,
  val groupMemberInviteLimitText: String = "",
  val groupsText: String = "",
) {

  companion object SplitBillConfigParser : JsonParser<SplitBillConfig> {
    /**
     * Each key uses the same default as the constructor: 0 for the invite limit and an empty
     * string for both texts.
     */
    override fun parse(jsonObject: JSONObject): SplitBillConfig {
      return SplitBillConfig(
        groupMemberInviteLimit = jsonObject.getIntOrThrow("groupMemberInviteLimit", 0),
        groupMemberInviteLimitText = jsonObject.getStringOrThrow("groupMemberInviteLimitText", ""),
        groupsText = jsonObject.getStringOrThrow("groupsText", ""),
      )
    }
  }

}
