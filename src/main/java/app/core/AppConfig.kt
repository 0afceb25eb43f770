package app.core

import app.branding.BrandingConfig
import app.config.AppConfigOverview
import app.config.FeatureConfig
import app.belrarex.BelraRexSplashScreen
import app.session.UserSession
import app.session.UserType
import app.splash.SplashScreen
import nl.fentevex.base.FentevexMainActivity

class AppConfig(
    val mainActivityClass: Class<*> = FentevexMainActivity::class.java,
    val urls: ApiConfig,
    val env: AppEnvironment,
    val membersTheme: Theme,
    val alumnusTheme: Theme? = null,
    val lustrumTheme: Theme? = null,
    val lustrumSplashScreen: () -> Any = { SplashScreen() },
    val belraRexTheme: Theme? = null,
    val belraRexSplashScreen: () -> Any = { BelraRexSplashScreen() },
) {
    companion object AppConfigHelper {
        /**
         * This must be assigned before any helper that reads it runs. Otherwise lateinit throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppConfig
        var settings: AppConfigOverview = AppConfigOverview()

        fun resolveAlumnusTheme(): Theme = instance.alumnusTheme ?: instance.membersTheme

        /**
         * Intro week alone is enough to return true. Without it, both member and alumnus must be
         * enabled. For example, member only gives false, and member plus alumnus gives true.
         */
        fun hasMultipleFeatures(): Boolean =
            isBelraRexEnabled() ||
                listOf(isMemberEnabled(), isAlumnusEnabled(), isBelraRexEnabled()).count { it } > 1

        val brandingSettings: BrandingConfig get() = settings.branding

        fun isMainAppAvailable(): Boolean {
            val isMemberOrAlumnus = getCurrentUserSettings().isNewsLikesAndCommentsEnabled()
            val isCurrentAppPart = AppPart.currentPart == AppPart.MAIN
            return isMemberOrAlumnus && isCurrentAppPart
        }

        fun getMembersTheme(): Theme {
            return instance.membersTheme
        }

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

        fun getEnv(): AppEnvironment {
            return instance.env
        }

        fun getUrls(): ApiConfig {
            return instance.urls
        }

        /**
         * Intro week users always see the splash. For members and alumni it depends on the current
         * settings' notifications flag.
         */
        fun shouldShowSplash(): Boolean {
            if (UserSession.isLoggedInAs(UserType.BelraRexUser)) return true

            if (UserSession.isLoggedInAsAny(UserType.Member, UserType.Alumnus)) {
                return getCurrentUserSettings().isMyNotificationsEnabled()
            }
            return false
        }


        fun getCurrentUserSettings(): FeatureConfig {
            // Lustrum app part first
            if (AppPart.currentPart == AppPart.LUSTRUM) return settings.lustrum

            // Otherwise based on role
            return when (UserRole.getCurrentRole()) {
                UserRole.MEMBER -> settings.member
                UserRole.ALUMNUS -> settings.alumnus
            }
        }

        fun isMemberEnabled(): Boolean {
            return instance.env.hasMember() && settings.member.isEnabled()
        }


        fun isAlumnusEnabled(): Boolean {
            return instance.env.hasAlumnus() && settings.alumnus.isEnabled()
        }


        fun isBelraRexEnabled(): Boolean {
            return instance.env.hasBelraRex() && brandingSettings.isEnabled()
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
                UserRole.MEMBER -> getMembersTheme()
                UserRole.ALUMNUS -> resolveAlumnusTheme()
            }

        /**
         * Lustrum must be enabled both globally and for the current role's settings. The current
         * app part is not consulted.
         */
        fun isCurrentUserAllowed(): Boolean {
            return when (UserRole.getCurrentRole()) {
                UserRole.MEMBER -> settings.member
                UserRole.ALUMNUS -> settings.alumnus
            }.let {
                settings.lustrum.isEnabled() && it.isLustrumEnabled()
            }
        }
    }
}
