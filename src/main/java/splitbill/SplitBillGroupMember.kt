/*
 * Models one member of a split-bill group and builds it from a JSON object through the companion
 * parser. The parser reads each field with the app's JSON helpers and maps the status text onto a
 * MemberStatus by its label.
 */
package splitbill

import app.util.getBooleanOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import app.json.JsonParser
import org.json.JSONException
import org.json.JSONObject

data class SplitBillGroupMember(
    val id: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val status: MemberStatus,
    val isAdmin: Boolean
) {
    /**
     * Each constant carries the wire label it is matched against. Approved is matched by
     * "accepted", not by its own name.
     */
    enum class MemberStatus(val label: String) {
        Approved("accepted"),
        Invited("invited"),
        Left("left"),
        Rejected("rejected")
    }

    companion object SplitBillGroupMemberParser : JsonParser<SplitBillGroupMember> {
        override fun parse(jsonObject: JSONObject): SplitBillGroupMember {
            val id = jsonObject.getStringOrThrow("id")
            val title = jsonObject.getStringOrThrow("title","")
            val subtitle = jsonObject.getStringOrThrow("subtitle","")
            val imageUrl = jsonObject.getStringOrNull("image")
            val statusStr = jsonObject.getStringOrNull("status")
            // A missing status leaves statusStr null, which matches no label. So an absent value
            // and an unrecognised one such as "pending" both end in the JSONException below.
            val parsedStatus = MemberStatus.entries.firstOrNull { it.label == statusStr }
                ?: throw JSONException("Unknown status ${jsonObject.getStringOrThrow("status", "null")}")
            return SplitBillGroupMember(
                id = id,
                title = title,
                subtitle = subtitle,
                imageUrl = imageUrl,
                status = parsedStatus,
                isAdmin = jsonObject.getBooleanOrThrow("isAdmin", false)
            )
        }

    }
}
