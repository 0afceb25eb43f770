package app.youtube

import ui.theme.provideTheme
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.TopBarButtons
import app.ui.compose.topAppBarAndStatusBar
import j0.h0_2
import nl.fentevex.base.screens.base.ComposeHostScreen
import U0.r0_2
import ui.theme.AppTheme
import v6.g_2

class YoutubeScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Compose state, so the column recomposes and hides or restores the top bar when this flips.
     */
    var showFullscreen: Boolean by mutableStateOf(false)
    var youtubeViewFullScreen: View? = null
        set(value) {
            // Set youtubeViewFullScreen only through this setter, so showFullscreen stays true
            // exactly while a fullscreen view is held.
            showFullscreen = value != null
            field = value
        }
    /**
     * Created once and reused across recompositions; it holds both the inline and the fullscreen
     * view.
     */
    val youtubeViewContainer = FrameLayout(context)
    val youtubeView = g_2(context)
    var onBackButtonClicked: () -> Unit = {}

    init {
        composeView.apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setupView(this)
            setContent {
                provideTheme {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(r0_2.a())
                    ) {
                        if (!showFullscreen) {
                            topAppBarAndStatusBar(
                                centerComposable = { TopBarButtons.backButton(onclick = { onBackButtonClicked() }) },
                                containerColor = r0_2.e(),
                                statusBarIconColorsFullyOpaque = r0_2.g(),
                                isStatusBarTransparent = false,
                            )
                        }
                        // youtubeView gets its parent here, so this factory must not run twice for
                        // the same container.
                        AndroidView(
                            factory = {
                                youtubeView.visibility = View.INVISIBLE
                                youtubeViewContainer.addView(youtubeView)
                                youtubeViewContainer },
                            modifier = h0_2.b(
                                h0_2.c(
                                    Modifier
                                        .fillMaxWidth()
                                )
                            )
                        )
                    }
                }
            }
        }
    }
}
