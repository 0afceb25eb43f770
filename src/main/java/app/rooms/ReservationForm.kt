/*
 * Parses a reservation form made of three lists of FormField: general, activity and room. It also
 * reads a flag for showing a terms checkbox. The companion implements JsonParser, so other parsers
 * can build a form from a nested JSON object, as RoomReservationItem does.
 */
package app.rooms

import app.compose.extensions.mapJsonObjects
import app.form.FormField
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import org.json.JSONObject
import java.util.UUID

class ReservationForm(jsonObject: JSONObject) {

    /**
     * A fresh random UUID is made for each instance, so two forms parsed from the same JSON get
     * different ids.
     */
    private val id = UUID.randomUUID().toString()

    /**
     * A missing section array gives an empty list, so a form may have any mix of empty sections.
     */
    val general = jsonObject
        .getJsonArrayOrNull(KEY_GENERAL)
        ?.mapJsonObjects(
            convert = ::createGeneralItem
        )
        ?: emptyList()

    val activity = jsonObject
        .getJsonArrayOrNull(KEY_ACTIVITY)
        ?.mapJsonObjects(
            convert = ::createActivityItem
        )
        ?: emptyList()

    val room = jsonObject
        .getJsonArrayOrNull(KEY_ROOM)
        ?.mapJsonObjects(
            convert = ::createRoomItem
        )
        ?: emptyList()

    /**
     * When the key is absent, the flag falls back to false, so the checkbox is hidden by default.
     */
    val showTermsCheckbox = jsonObject
        .getBooleanOrThrow(KEY_SHOW_TERMS_CHECKBOX, false)


    /**
     * All three factories build a plain FormField; the sections differ only in which JSON array
     * they read.
     */
    private fun createGeneralItem(jsonObject: JSONObject) =
        FormField(jsonObject)

    private fun createActivityItem(jsonObject: JSONObject) =
        FormField(jsonObject)

    private fun createRoomItem(jsonObject: JSONObject) =
        FormField(jsonObject)


    /**
     * This named companion is the parser instance that RoomReservationItem passes to parseObject.
     */
    companion object ReservationFormCreator : JsonParser<ReservationForm> {
        private const val KEY_GENERAL =
            "general"

        private const val KEY_ACTIVITY =
            "activity"

        private const val KEY_ROOM =
            "room"

        private const val KEY_SHOW_TERMS_CHECKBOX =
            "showTermsCheckbox"

        override fun parse(jsonObject: JSONObject) =
            ReservationForm(jsonObject)
    }

}
