package app.config

import app.util.getBooleanOrThrow
import org.json.JSONObject

/**
 * Settings of the intro-week part, as the app config gives them under "branding". The part stays off
 * unless the JSON enables it.
 */
class BrandingConfig(
    val enabled: Boolean = false,
) {
    companion object {
        fun parse(jsonObject: JSONObject): BrandingConfig = BrandingConfig(
            enabled = jsonObject.getBooleanOrThrow("enabled", false),
        )
    }
}
