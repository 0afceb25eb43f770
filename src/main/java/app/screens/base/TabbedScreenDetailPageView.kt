/*
 * Picks one of three layouts for a page, based on the LocalShowTabBar composition local and
 * hasDetailPage. One remembered ScrollState is passed to showPageContent in every branch. With the
 * tab bar shown, only the content is drawn, not as root. With a detail page, the content is drawn
 * as root in a Box, and the overlay is stacked over it and fades with the scroll offset. Otherwise
 * a Column puts a fully opaque overlay above the content.
 */
package app.screens.base

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState

abstract class TabbedScreenDetailPageView : CheckInPageContent {

    @Composable
    override fun Content() {
        // Remembered, so the scroll position survives recomposition; in the detail branch the same
        // state also drives the overlay's fade.
        val contentVariant: ScrollState = rememberScrollState()

        if (LocalShowTabBar.current) {
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.fillMaxSize()
            ) {
                showPageContent(contentVariant, false)
            }
        } else if (hasDetailPage()) {
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier.fillMaxSize()
            ) {
                showPageContent(contentVariant, true)

                // The overlay fades in while the state's value is above zero.
                val navButtonAlpha by
                    animateFloatAsState(targetValue = if (contentVariant.value > 0) 1.0f else 0.0f)
                // Drawn after the content inside the Box, so the overlay covers the content
                // instead of taking its own space; at offset 0 the alpha animates to 0, and at any
                // positive offset it animates to 1.
                showOverlay(alpha = navButtonAlpha)
            }
        } else {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.fillMaxSize()
            ) {
                // In the Column the overlay comes first and takes its own space above the content,
                // so it is never faded.
                showOverlay(alpha = 1.0f)
                showPageContent(contentVariant, false)
            }
        }
    }

    @Composable
    abstract fun showPageContent(
        contentVariant: ScrollState,
        isRoot: Boolean
    )

    @Composable
    abstract fun showOverlay(alpha: Float)

    abstract fun hasDetailPage(): Boolean
}
