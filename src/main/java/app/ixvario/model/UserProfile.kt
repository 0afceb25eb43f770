/*
 * Extends Member with follow flags, the user's IxvarioItems and an optional following list.
 * AddressFieldNames exposes the address field names as an array.
 */
package app.ixvario.model

import ixvario.screen.IxvarioItem
import app.compose.extensions.mapJsonObjects
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import org.json.JSONObject

@Suppress("PropertyName")
open class UserProfile(jsonObject: JSONObject) : Member(jsonObject) {
    /**
     * Both follow flags fall back to false when absent.
     */
    val canFollow = jsonObject.getBooleanOrThrow("canFollow", false)
    val isFollowing = jsonObject.getBooleanOrThrow("isFollowing", false)
    /**
     * throwOnError = true, so a malformed item is not skipped.
     */
    val ixvarioItems: List<IxvarioItem> = jsonObject.getJsonArrayOrNull("ixvarioItems")?.mapJsonObjects(throwOnError = true) {
        IxvarioItem.factory(it)
    } ?: emptyList()
    /**
     * Stays null when absent, unlike ixvarioItems, which becomes empty.
     */
    val following: List<Member>? = jsonObject.getJsonArrayOrNull("following")
        ?.mapJsonObjects { Member(it) }

    object AddressFieldNames {
        /**
         * Holds the field names "address", "postcode" and "city", in that order.
         */
        private val ADDRESS_FIELDS = arrayOf("address", "postcode", "city")

        /**
         * Returns the stored array itself rather than a copy, so every caller shares one instance.
         */
        fun getFields(): Array<String> {
            return ADDRESS_FIELDS
        }
    }
}
