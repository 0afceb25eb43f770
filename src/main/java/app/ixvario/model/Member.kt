package app.ixvario.model

import app.compose.extensions.fromEpochSeconds
import app.core.AppConfig
import app.util.getBooleanOrNull
import app.util.getBooleanOrThrow
import app.util.getLongOrNull
import app.util.getStringOrDefault
import app.util.getStringOrThrow
import app.util.getStringOrNull
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.Period
import mentions.MentionItem
import org.json.JSONObject
import parsing.JsonParser

/**
 * Represents a member with their profile information.
 */
open class Member(jsonObject: JSONObject) : MentionItem() {

    // === Core Fields ===
    val id: String = jsonObject.getStringOrThrow("id")
    /**
     * This throws only if getStringOrThrow throws; the "" argument is passed as the fallback for a
     * missing key.
     */
    val firstName: String = jsonObject.getStringOrThrow("firstName", "")
    val subtitle: String = jsonObject.getStringOrThrow("subtitle", "")
    val isCongratulateButtonVisible: Boolean = jsonObject.getBooleanOrThrow("congratulateButtonVisible", false)
    val isCongratulateButtonEnabled: Boolean = jsonObject.getBooleanOrThrow("congratulateButtonEnabled", false)
    val isGroupAdmin: Boolean = jsonObject.getBooleanOrThrow("isGroupAdmin", false)

    /**
     * The marker is appended only when the current user's settings enable birthdays and this
     * member's isBirthday flag is true. label() returns this name, so mentions show the marker
     * too.
     */
    val displayName: String = jsonObject.getStringOrThrow("fullName", "").let { fullName ->
        if (AppConfig.currentUserSettings.dashboardStructure.hasBirthdays && jsonObject.getBooleanOrThrow("isBirthday", false))
            "$fullName \uD83C\uDF89"
        else
            fullName
    }

    /**
     * Dynamic attributes that map directly to the profile config fields.
     */
    val attributes: HashMap<String, Any?> = HashMap()

    /**
     * Visibility flags of the profile fields whose visibility can be changed, by field key.
     */
    val booleanFlags: HashMap<String, Boolean> = HashMap()

    val birthday: OffsetDateTime? = jsonObject.getLongOrNull("birthday")?.fromEpochSeconds()

    val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")

    /**
     * This is recomputed on every read. It counts whole years, and coerceAtLeast(0) keeps a future
     * birthday from giving a negative age. It is null when no birthday was sent.
     */
    val age: Int?
        get() = birthday?.toLocalDate()?.let { Period.between(it, LocalDate.now()).years.coerceAtLeast(0) }

    override fun label(): String {
        return displayName
    }

    /**
     * The ?: fallback covers both a missing userType and a role lookup that returns null. An
     * explicit JSON null is stored as null rather than JSONObject.NULL. A missing key also gives
     * null through opt.
     */
    init {
        // Look up the correct user settings for this member's role
        // If we can't find them, fall back to current user's settings
        val userSettings = jsonObject.getStringOrNull("userType")?.let { AppConfig.getUserSettingsForRole(it) }
            ?: AppConfig.currentUserSettings

        // Parse the profile fields defined by the user settings
        userSettings.profileConfig.fields.forEach { field ->
            // Store the field value in attributes map
            attributes[field.fieldId] = if (jsonObject.isNull(field.fieldId)) null else jsonObject.opt(field.fieldId)

            // If this field has visibility control, get it from JSON
            if (field.canChangeVisibility)
                // A flag is stored only when getBooleanOrNull returns a value. Otherwise the field
                // has no entry in booleanFlags.
                jsonObject.getBooleanOrNull(field.visibilityKey)?.also {
                    booleanFlags[field.fieldId] = it
                }
        }
    }

    /**
     * Lets code that works with any JsonParser build a Member.
     */
    companion object Creator : JsonParser<Member> {

        override fun parse(jsonObject: JSONObject) = Member(jsonObject)
    }
}
