/*
 * Reads the single onboarding switch from JSON, falling back to false, the same as the constructor
 * default.
 */
package app.config

import app.util.getBooleanOrThrow
import org.json.JSONObject

class OnboardingConfig(
    val onboardingEnabled: Boolean = false,
) {
    companion object {
        fun parse(jsonObject: JSONObject): OnboardingConfig = OnboardingConfig(
            onboardingEnabled = jsonObject.getBooleanOrThrow("onboardingEnabled", false),
        )
    }
}
