/*
 * Turns a profile settings JSON object into immutable config: display flags, contact emails, a
 * list of profile form fields and the top sections with their options. ProfileConfig.parse is the
 * entry point. It builds each ProfileField from its own JSON object and passes section parsing to
 * TopSectionConfigParser. That parser in turn parses each Option and asks the shared
 * ProfileTopSectionHandler for the option's type. An unknown visibility value or a section with no
 * options raises JSONException.
 */
package app.config

import app.compose.extensions.capitalizeFirst
import app.compose.extensions.mapJsonArray
import app.compose.extensions.mapJsonObjects
import app.compose.extensions.nullIfEmpty
import app.compose.extensions.parseJsonArray
import app.form.FormField
import app.forms3.ProfileTopSectionHandler
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import app.util.getJsonArrayOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import parser.JsonParser

data class ProfileConfig constructor(
  val showSocialIcons: Boolean = false,
  val editGroupsContactEmail: String = "",
  val unblockMemberCardEmail: String = "",
  val showPopupManageProfileData: Boolean = false,
  val showDeleteAccountButton: Boolean = false,
  val fields: List<ProfileField> = emptyList(),
  val topSections: List<TopSectionConfig> = emptyList(),
) {

  companion object {

    /**
     * A missing "fields" array gives an empty list. For sections, a "topSections" array wins. Only
     * when that array is absent is the single "topSection" object tried. Any JSONException from
     * reading or parsing that object, including the empty-options check, becomes an empty list
     * instead of failing the whole profile config.
     */
    fun parse(jsonObject: JSONObject): ProfileConfig {
      return ProfileConfig(
        showSocialIcons = jsonObject.getBooleanOrThrow("showSocialIcons", default = false),
        editGroupsContactEmail = jsonObject.getStringOrThrow("editGroupsContactEmail", ""),
        unblockMemberCardEmail = jsonObject.getStringOrThrow("unblockMemberCardEmail", ""),
        showPopupManageProfileData = jsonObject.getBooleanOrThrow("showPopupManageProfileData", default = false),
        showDeleteAccountButton = jsonObject.getBooleanOrThrow("showDeleteAccountButton", default = false),
        fields = jsonObject
          .getJsonArrayOrNull("fields")
          ?.mapJsonObjects { parseProfileField(jsonObject = it) }
          ?: emptyList(),
        topSections = jsonObject
          .getJsonArrayOrNull("topSections")
          ?.parseJsonArray(parsable = TopSectionConfig.TopSectionConfigParser)
          // Without "topSections", a single "topSection" object is used if it parses
          ?: listOfNotNull(
            try {
              TopSectionConfig.TopSectionConfigParser.parse(jsonObject = jsonObject.getJsonObjectOrThrow("topSection"))
            } catch (e: JSONException) {
              null
            },
          ),
      )
    }

    private fun parseProfileField(jsonObject: JSONObject): ProfileField = ProfileField(jsonObject = jsonObject)

  }

  /**
   * The initializers below run after the FormField constructor, so fieldId is already set when the
   * default for visibilityKey is built.
   */
  class ProfileField(jsonObject: JSONObject) : FormField(jsonObject = jsonObject) {

    /**
     * Fields are read-only unless the JSON sets readOnly to false.
     */
    val readOnly = jsonObject.getBooleanOrThrow("readOnly", default = true)
    val canChangeVisibility = jsonObject.getBooleanOrThrow("canChangeVisibility", default = false)
    /**
     * The default key is "show" followed by fieldId passed through capitalizeFirst.
     */
    val visibilityKey = jsonObject.getStringOrThrow("visibilityKey", default = "show" + fieldId.capitalizeFirst())
    /**
     * The label goes through nullIfEmpty and the property is nullable, so callers test for null to
     * know whether a label exists.
     */
    val visibilityCheckboxLabel: String? = jsonObject.getStringOrNull("visibilityCheckboxLabel")?.nullIfEmpty()

    /**
     * Each string in "visibility" is matched to an enum entry by apiType, so ["editInfo"] gives
     * [EditInfo]. A single unknown string throws and fails the whole field.
     */
    val visibilityOptions: List<Visibility> = jsonObject
      .getJsonArrayOrNull("visibility")
      ?.mapJsonArray { jsonArray, index ->
        jsonArray.parseVisibilityOption(index)
      }
      ?: emptyList()

    val hasEditInfoOption: Boolean
      get() = hasVisibilityOption(Visibility.EditInfo)

    val hasProfileOption: Boolean
      get() = hasVisibilityOption(Visibility.Profile)

    /**
     * A read-only field counts as valid even when the inherited check fails.
     */
    override fun isAnswerValid(): Boolean =
      super.isAnswerValid() || readOnly

    fun hasVisibilityOption(option: Visibility): Boolean = visibilityOptions.any { it == option }

    /**
     * apiType is the exact string expected in the JSON "visibility" array, and the match is
     * case-sensitive.
     */
    enum class Visibility(val apiType: String) {
      Profile("profile"),
      EditInfo("editInfo"),
    }

    companion object {

      private fun JSONArray.parseVisibilityOption(index: Int): Visibility {
        val visibility = getString(index)
        return Visibility.entries.find { entry -> entry.apiType == visibility }
          ?: throw JSONException("ProfileField: visibility not found: $visibility")
      }

    }

  }

  data class TopSectionConfig(
    val title: String,
    val options: List<Option>,
  ) {

    companion object TopSectionConfigParser : JsonParser<TopSectionConfig> {
      /**
       * The title falls back to an empty string, but "options" is read with the OrThrow helper.
       * The result must hold at least one option; otherwise JSONException is thrown after
       * construction.
       */
      override fun parse(jsonObject: JSONObject): TopSectionConfig {
        return TopSectionConfig(
          title = jsonObject.getStringOrThrow("title", ""),
          options = jsonObject
            .getJsonArrayOrThrow("options")
            .mapJsonObjects { json -> Option.OptionParser.parse(json) }
        ).also { topSectionConfig ->
          if (topSectionConfig.options.isEmpty()) {
            throw JSONException("TopSectionConfig options cannot be empty")
          }
        }
      }
    }

    data class Option(
      val title: String,
      val type: OptionType,
    ) {

      companion object OptionParser {
        /**
         * The option's type is decided from the same JSON object by the shared
         * ProfileTopSectionHandler instance.
         */
        fun parse(jsonObject: JSONObject): Option {
          return Option(
            title = jsonObject.getStringOrThrow("title", ""),
            type = ProfileTopSectionHandler.getInstance().parseOption(jsonObject = jsonObject)
          )
        }
      }

      /**
       * Fixed destinations are singleton objects. Only UrlOptionType carries data, and its url may
       * be null.
       */
      sealed interface OptionType {
        object CreoCard : OptionType
        object CreoSplitBill : OptionType
        object CalendarEnrollments : OptionType
        object RestaurantReservations : OptionType
        object RoomReservations : OptionType
        data class UrlOptionType(val url: String?) : OptionType
      }
    }

  }

}
