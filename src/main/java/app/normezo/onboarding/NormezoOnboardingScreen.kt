package app.normezo.onboarding

import app.compose.extensions.setIsNormezoOnboardingShown
import app.core.AppConfig
import app.home.screens.HomeTabsScreen
import app.intro.IntroScreen
import app.util.defaultPreferences

/**
 * The intro pages of the freshmen and houses part, shown on its first entry; finishing them opens
 * the part's home tabs in their place.
 */
class NormezoOnboardingScreen : IntroScreen() {
    override val baseUrl: String = AppConfig.instance.urls.currentApiBaseUrl
    override val endpointName: String = "normezo/introScreens"

    override fun finishButtonClicked() {
        context.defaultPreferences.setIsNormezoOnboardingShown(true)
        parentContainer?.replaceCurrentScreen(HomeTabsScreen())
    }
}
