package app.priviria

import app.compose.extensions.setIsPriviRiaOnboardingShown
import app.core.AppConfig
import app.intro.IntroScreen
import app.util.defaultPreferences
import dalnono.VacanciesScreen

/**
 * The intro pages of the job market, shown on its first entry; finishing them opens the vacancies
 * in their place.
 */
class PriviRiaIntroScreen : IntroScreen() {
    override val baseUrl: String = AppConfig.instance.urls.currentApiBaseUrl
    override val endpointName: String = "priviria/introScreens"

    override fun finishButtonClicked() {
        context.defaultPreferences.setIsPriviRiaOnboardingShown(true)
        parentContainer?.replaceCurrentScreen(VacanciesScreen())
    }
}
