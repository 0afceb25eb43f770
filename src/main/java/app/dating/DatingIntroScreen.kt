/*
 * Intro screen whose pages come from the cached dating/introScreens endpoint. It starts with
 * visibility GONE, back pops it from its parent container, and finishing pushes the profile edit
 * screen for the same profile.
 */
package app.dating

import app.core.AppConfig
import app.dating.profile.DatingProfileEditScreen
import app.intro.IntroScreen
import app.main.StringIds
import app.util.getStringResource
import dating.DatingProfile
import nl.fentevex.base.screens.base.DeferredActionScreen

class DatingIntroScreen(private val datingProfile: DatingProfile) : IntroScreen() {

    override val baseUrl: String
        get() = AppConfig.instance.urls.apiBaseUrl

    override val isCacheEnabled: Boolean
        get() = true

    override val endpointName: String
        get() = "dating/introScreens"

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    /**
     * super runs first, so these view state values are written after the base setup has run.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()

        viewState.finishButtonLabel = getStringResource(context, StringIds.finishButtonLabel)
        viewState.showBackButton = true
        viewState.backButtonClicked = {
            parentContainer?.pop()
        }
    }

    override fun finishButtonClicked() {
        // continue to editing the dating profile
        parentContainer?.push(DatingProfileEditScreen(datingProfile))
    }
}
