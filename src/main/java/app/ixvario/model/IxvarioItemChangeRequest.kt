/*
 * Parses and holds a user's request to add or remove an IxvarioItem, along with who made it, when,
 * and its review status. fromJson reads nested "user" and "ixvarioItem" objects and maps the
 * "action" and "status" strings to enums by their apiType. Those string matches are exact and
 * case-sensitive, unlike Banner's lowercased types: "Approved" finds no entry and throws
 * JSONException.
 */
package app.ixvario.model

import ixvario.screen.IxvarioItem
import app.compose.extensions.fromEpochSeconds
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import org.json.JSONException
import org.json.JSONObject

class IxvarioItemChangeRequest(
    val id: String,
    val userSummary: Member,
    val ixvarioItem: IxvarioItem,
    private val createdAt: Long,
    val offsetDateTime: OffsetDateTime = createdAt.fromEpochSeconds(),
    val action: ChangeType,
    val status: ChangeStatus,
) {
    /**
     * apiType is the exact string the JSON must carry for each entry.
     */
    enum class ChangeType(val apiType: String) {
        Add("add"), Remove("remove");
    }

    enum class ChangeStatus(val apiType: String) {
        Open("open"),
        Approved("approved"),
        Rejected("rejected");
    }

    /**
     * True only for Approved; Open and Rejected both give false.
     */
    val isApproved: Boolean
        get() = status == ChangeStatus.Approved

    companion object ChangeRequestParser {
        /**
         * Runs inside jsonObject's scope, so the bare getter calls read from that object.
         */
        fun fromJson(jsonObject: JSONObject): IxvarioItemChangeRequest = jsonObject.run {
            IxvarioItemChangeRequest(
                id = getStringOrThrow("id"),
                userSummary = Member(getJsonObjectOrThrow("user")),
                ixvarioItem = IxvarioItem.factory(getJsonObjectOrThrow("ixvarioItem")),
                createdAt = getLongOrThrow("createdAt"),
                action = getStringOrThrow("action").let { actionString ->
                    ChangeType.entries.firstOrNull { it.apiType == actionString }
                        ?: throw JSONException("IxvarioItemUserChangeRequest: changeType not found: $actionString")
                },
                status = getStringOrThrow("status").let { statusString ->
                    ChangeStatus.entries.firstOrNull { it.apiType == statusString }
                        ?: throw JSONException("IxvarioItemUserChangeRequest: status not found: $statusString")
                },
            )
        }
    }
}
