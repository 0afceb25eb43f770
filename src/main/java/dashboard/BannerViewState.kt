/*
 * Holds the shown banner in Compose state, so readers recompose when it changes, plus click
 * callbacks that do nothing until assigned.
 */
package dashboard

import androidx.compose.runtime.mutableStateOf
import app.ixvario.model.Banner
import app.ixvario.model.Banner.BannerSubItem as Link

class BannerViewState {
    private val state = mutableStateOf<Banner?>(null)

    var banner: Banner?
        get() = state.value
        set(value) {
            state.value = value
        }

    /**
     * Until a caller assigns a handler, banner and link clicks are silently dropped.
     */
    var bannerClickHandler: (Banner) -> Unit = Companion::ignoreBannerClick
    var linkClickHandler: (Link) -> Unit = Companion::ignoreLinkClick

    companion object {
        private fun ignoreBannerClick(banner: Banner) = Unit

        private fun ignoreLinkClick(item: Link) = Unit
    }
}
