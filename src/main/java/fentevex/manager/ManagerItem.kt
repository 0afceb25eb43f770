/*
 * Models one manager menu entry as a title plus one of four action types, and the companion parser
 * builds it from a JSON object by matching the object's type string against each enum's apiType.
 */
package fentevex.manager

import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject
import parsing.JsonParser

class ManagerItem(val title : String, val type : ItemType) {

    enum class ItemType(val apiType : String) {
        SendPush("send-push"),
        PostNews("post-news"),
        ManageIxvarioItems("manage-ixvario-items"),
        ReviewIxvarioItemUserChangeRequests("review-ixvario-item-user-change-requests")
    }

    companion object ItemParser : JsonParser<ManagerItem> {
        override fun parse(jsonObject: JSONObject): ManagerItem {
            val title = jsonObject.getStringOrThrow("title")
            val typeApiName = jsonObject.getStringOrThrow("type").lowercase()
            // The type string is lowercased before matching, so "SEND-PUSH" resolves to SendPush;
            // a value matching no apiType throws JSONException instead of yielding null.
            val type = ItemType.values().firstOrNull { it.apiType == typeApiName } ?: throw JSONException("FentevexManagerItem: type not found: $typeApiName")
            return ManagerItem(title, type)
        }
    }
}
