package app.config

import app.core.AppContextProvider
import app.util.getJsonObjectOrNull
import org.json.JSONObject

/**
 * The app config the API serves under "appconfig": one feature set per part, the intro-week
 * settings and the intro screens. Absent objects fall back to default-constructed values, so an
 * empty object gives a config with every part switched off.
 */
class AppConfigOverview(
    val member: FeatureConfig = FeatureConfig(),
    val alumnus: FeatureConfig = FeatureConfig(),
    val lustrum: FeatureConfig = FeatureConfig(),
    val branding: BrandingConfig = BrandingConfig(),
    val intro: OnboardingConfig = OnboardingConfig(),
) {
    val isAlumnusEnabled: Boolean
        get() = alumnus.enabled

    val isMemberOnly: Boolean
        get() = member.enabled && !alumnus.enabled

    /** The FileProvider authority and other ids are built from the package the app runs as. */
    fun applicationId(): String = AppContextProvider.context.packageName

    companion object {
        fun fromJson(jsonObject: JSONObject): AppConfigOverview = AppConfigOverview(
            member = jsonObject.getJsonObjectOrNull("member")?.let(FeatureConfig.Companion::parse) ?: FeatureConfig(),
            alumnus = jsonObject.getJsonObjectOrNull("alumnus")?.let(FeatureConfig.Companion::parse) ?: FeatureConfig(),
            lustrum = jsonObject.getJsonObjectOrNull("lustrum")?.let(FeatureConfig.Companion::parse) ?: FeatureConfig(),
            branding = jsonObject.getJsonObjectOrNull("branding")?.let(BrandingConfig.Companion::parse) ?: BrandingConfig(),
            intro = jsonObject.getJsonObjectOrNull("intro")?.let(OnboardingConfig.Companion::parse) ?: OnboardingConfig(),
        )
    }
}
