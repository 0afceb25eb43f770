/*
 * Holds dating settings read from a JSON object, with a default for each field. The companion's
 * parse reads each key through a getXOrThrow helper and passes the same fallback that the
 * constructor uses.
 */
package app.config

import app.util.JsonParser
import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

data class DatingConfig(
    val maxNumberOfMedia: Int = DEFAULT_MAX_NUMBER_OF_MEDIA,
    val maxNumberOfSuggestionsText: String = "",
    val reportInstructionsText: String = "",
    val maxNumberOfReportImages: Int = DEFAULT_MAX_NUMBER_OF_REPORT_IMAGES,
    val isReportingWhileSwipingEnabled: Boolean = false
) {
    /**
     * Because the companion implements JsonParser, DatingConfig itself can be passed wherever a
     * JsonParser<DatingConfig> is expected.
     */
    companion object: JsonParser<DatingConfig> {

        override fun parse(jsonObject: JSONObject): DatingConfig {
            val maxNumberOfMedia = jsonObject.getIntOrThrow("maxNumberOfMedia", DEFAULT_MAX_NUMBER_OF_MEDIA)

            val maxNumberOfSuggestionsText = jsonObject.getStringOrThrow("maxNumberOfSuggestionsText", "")
            val reportInstructionsText = jsonObject.getStringOrThrow("reportInstructionsText", "")
            val maxNumberOfReportImages = jsonObject.getIntOrThrow("maxNumberOfReportImages", DEFAULT_MAX_NUMBER_OF_REPORT_IMAGES)

            // The JSON key "reportingWhileSwipingEnabled" has no "is" prefix, unlike the property,
            // so renaming either side will not update the other.
            val isReportingWhileSwipingEnabled = jsonObject.getBooleanOrThrow("reportingWhileSwipingEnabled", false)

            return DatingConfig(
                maxNumberOfMedia = maxNumberOfMedia,
                maxNumberOfSuggestionsText = maxNumberOfSuggestionsText,
                reportInstructionsText = reportInstructionsText,
                maxNumberOfReportImages = maxNumberOfReportImages,
                isReportingWhileSwipingEnabled = isReportingWhileSwipingEnabled
            )
        }

        /**
         * Used by both the constructor defaults and parse, so a missing key and a no-argument
         * DatingConfig() give the same limit of 5.
         */
        private const val DEFAULT_MAX_NUMBER_OF_MEDIA = 5
        private const val DEFAULT_MAX_NUMBER_OF_REPORT_IMAGES = 5
    }
}
