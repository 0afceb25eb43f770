package app.config

import app.util.getBooleanOrNull
import app.util.getBooleanOrThrow
import app.util.getStringOrThrow
import java.util.Locale
import org.json.JSONObject

/**
 * One kind of ixvario item (group, committee, house, …) as the ixvarioStructure config lists it.
 * Its "type" string is also the API path of its items.
 */
class ItemType(
    val apiPath: String,
    val name: String,
    /** Types of one group share their items, so an update to one refreshes the lists of all. */
    val group: String,
    private val static: Boolean,
    private val coordinates: Boolean,
    private val members: Boolean,
    /** Null when the type cannot be chosen in the group editor at all. */
    val editable: Boolean?,
    private val linked: Boolean?,
) {
    /** The lookup key: items name their type in lowercase. */
    val id: String
        get() = apiPath.lowercase(Locale.ROOT)

    /** Items of a static type never change, so their updates are ignored. */
    fun isStatic(): Boolean = static

    /** Items of this type have a location and open on the map. */
    fun hasCoordinates(): Boolean = coordinates

    /** Tapping the type opens its members instead of its items. */
    fun opensMembers(): Boolean = members

    /** Null when the type is not offered in the group editor; else whether the user is linked. */
    fun isLinked(): Boolean? = linked

    companion object {
        /**
         * Reads {type, name, group?, isStatic?, hasCoordinates?, opensMembers?, editable?, isLinked?};
         * the group defaults to the type itself and absent flags to false or null.
         */
        fun parse(jsonObject: JSONObject): ItemType {
            val type = jsonObject.getStringOrThrow("type")
            return ItemType(
                apiPath = type,
                name = jsonObject.getStringOrThrow("name", type),
                group = jsonObject.getStringOrThrow("group", type),
                static = jsonObject.getBooleanOrThrow("isStatic", false),
                coordinates = jsonObject.getBooleanOrThrow("hasCoordinates", false),
                members = jsonObject.getBooleanOrThrow("opensMembers", false),
                editable = jsonObject.getBooleanOrNull("editable"),
                linked = jsonObject.getBooleanOrNull("isLinked"),
            )
        }
    }
}
