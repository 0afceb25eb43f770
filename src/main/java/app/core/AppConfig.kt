package app.core

import app.config.AppConfigOverview
import app.config.BrandingConfig
import app.config.FeatureConfig
import app.config.TrackingConfig
import app.session.UserSession
import app.splash.SplashScreen
import nl.fentevex.base.FentevexMainActivity

/**
 * The concrete app supplies every value: its main activity, API URLs, environment, themes and the
 * lustrum and intro-week splash factories.
 */
class AppConfig(
    val mainActivityClass: Class<*>,
    val urls: ApiConfig,
    val env: AppEnvironment,
    val membersTheme: Theme,
    val alumnusTheme: Theme? = null,
    val lustrumTheme: Theme? = null,
    val lustrumSplashScreen: () -> Any,
    val belraRexTheme: Theme? = null,
    val belraRexSplashScreen: () -> Any,
    // Whether user header cards may show their action button
    val isActionButtonEnabled: Boolean = false,
) {
    companion object AppConfigHelper {
        /**
         * This must be assigned before any helper that reads it runs. Otherwise lateinit throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppConfig
        var settings: AppConfigOverview = AppConfigOverview()
            set(value) {
                field = value
                ConfigUpdates.notifyChanged()
            }

        fun resolveAlumnusTheme(): Theme = instance.alumnusTheme ?: instance.membersTheme

        /**
         * Intro week alone is enough to return true. Without it, both member and alumnus must be
         * enabled. For example, member only gives false, and member plus alumnus gives true.
         */
        fun hasMultipleFeatures(): Boolean =
            isBelraRexEnabled() ||
                listOf(isMemberEnabled(), isAlumnusEnabled(), isBelraRexEnabled()).count { it } > 1

        val brandingSettings: BrandingConfig get() = settings.branding

        fun showLikeAndComment(): Boolean {
            val isMemberOrAlumnus = currentUserSettings.newsLikesAndCommentsEnabled
            val isCurrentAppPart = AppPart.currentPart == AppPart.MAIN
            return isMemberOrAlumnus && isCurrentAppPart
        }

        fun getMembersTheme(): Theme {
            return instance.membersTheme
        }

        /** The intro-week theme, or the app theme when the app has none. */
        fun getBelraRexTheme(): Theme = instance.belraRexTheme ?: appTheme

        /**
         * Only the exact lowercase strings match. Null or any other role gives null.
         */
        fun getUserSettingsForRole(role: String?): FeatureConfig? {
            return if (role == "member") {
                settings.member
            } else if (role == "alumnus") {
                settings.alumnus
            } else {
                null
            }
        }

        fun tracking(): TrackingConfig = TrackingConfig(settings.applicationId(), instance.env.getBuildVersion())

        fun getEnv(): AppEnvironment {
            return instance.env
        }

        fun getUrls(): ApiConfig {
            return instance.urls
        }

        /**
         * Intro week users always have notifications. For members and alumni it depends on the
         * current settings' notifications flag.
         */
        fun isNotificationsEnabled(): Boolean {
            if (UserSession.isLoggedInAs(UserRole.BelraRexUser)) return true

            if (UserSession.isLoggedInAsAny(UserRole.Member, UserRole.Alumnus)) {
                return currentUserSettings.myNotificationsEnabled
            }
            return false
        }


        val currentUserSettings: FeatureConfig
            get() {
                // Lustrum app part first
                if (AppPart.currentPart == AppPart.LUSTRUM) return settings.lustrum

                // Otherwise based on role
                return when (UserRole.getCurrentRole()) {
                    UserRole.Alumnus -> settings.alumnus
                    else -> settings.member
                }
            }

        fun isMemberEnabled(): Boolean {
            return instance.env.hasMember() && settings.member.enabled
        }


        fun isAlumnusEnabled(): Boolean {
            return instance.env.hasAlumnus() && settings.alumnus.enabled
        }


        fun isBelraRexEnabled(): Boolean {
            return instance.env.hasBelraRex() && brandingSettings.enabled
        }

        /**
         * The current part's theme wins when it is set. MAIN, or a part with no theme, falls back
         * to the role theme, and alumni fall back to the members theme.
         */
        val appTheme: Theme
            get() = when (AppPart.currentPart) {
                AppPart.LUSTRUM -> instance.lustrumTheme
                AppPart.BELRAREX -> instance.belraRexTheme
                AppPart.MAIN -> null
            } ?: when (UserRole.getCurrentRole()) {
                UserRole.Alumnus -> resolveAlumnusTheme()
                else -> getMembersTheme()
            }

        /**
         * Switching to the lustrum part needs lustrum enabled both globally and for the current
         * role's settings. The current app part is not consulted.
         */
        fun isSwitchEnabled(): Boolean {
            return when (UserRole.getCurrentRole()) {
                UserRole.Alumnus -> settings.alumnus
                else -> settings.member
            }.let {
                settings.lustrum.enabled && it.lustrumEnabled
            }
        }
    }
}
