/*
 * Extends the parsed user profile with a permissions object read from the same JSON.
 * Permissions.Creator is the parser handed to parseObject for that nested object.
 */
package app.ixvario.model

import app.compose.extensions.parseObject
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrNull
import parsing.JsonParser
import org.json.JSONObject

class ManagerMember(jsonObject: JSONObject) : UserProfile(jsonObject) {

    /**
     * When getJsonObjectOrNull gives null, the default constructor applies, so every permission
     * flag is false.
     */
    val permissions: Permissions =
        jsonObject.getJsonObjectOrNull("permissions")?.parseObject(Permissions.Creator) ?: Permissions()

    class Permissions(
        val isCanAccessManager: Boolean = false,
        val isCanPostNews: Boolean = false,
        private val canSendPush: Boolean = false,
        private val canManageIxvarioItems: Boolean = false,
        private val canReviewIxvarioItemUserChange: Boolean = false
    ) {
        companion object Creator : JsonParser<Permissions> {
            /**
             * Each read passes false as its fallback, the same value the constructor uses as its
             * default for each flag.
             */
            override fun parse(jsonObject: JSONObject): Permissions
                = Permissions(
                    isCanAccessManager = jsonObject.getBooleanOrThrow("canAccessManager", false),
                    isCanPostNews = jsonObject.getBooleanOrThrow("canPostNews", false),
                    canSendPush = jsonObject.getBooleanOrThrow("canSendPush", false),
                    canManageIxvarioItems = jsonObject.getBooleanOrThrow("canManageIxvarioItems", false),
                    canReviewIxvarioItemUserChange = jsonObject.getBooleanOrThrow("canReviewIxvarioItemUserChange", false)
                )

        }
    }
}
