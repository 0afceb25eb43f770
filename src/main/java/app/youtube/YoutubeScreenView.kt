/*
 * Builds the Compose layout for the YouTube screen: a black column with a top bar holding a back
 * button, above an AndroidView that wraps a FrameLayout holding the player view. showFullscreen is
 * Compose state, so setting youtubeViewFullScreen recomposes the layout and hides the top bar
 * while a fullscreen view is set. YoutubeScreen drives this view: it sets onBackButtonClicked and
 * adds or removes the fullscreen view in youtubeViewContainer.
 */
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
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBar
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.graphics.Color
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YoutubeScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Backed by mutableStateOf, so its read inside setContent triggers recomposition when it
     * changes.
     */
    var showFullscreen: Boolean by mutableStateOf(false)
    var youtubeViewFullScreen: View? = null
        set(value) {
            // Derived from nullness: a non-null view gives true, and null gives false.
            showFullscreen = value != null
            field = value
        }
    /**
     * Created once and returned by the AndroidView factory, so the inline player and any
     * fullscreen view share this one container.
     */
    val youtubeViewContainer = FrameLayout(context)
    val youtubeView = YouTubePlayerView(context)
    /**
     * A no-op until the screen assigns its own handler.
     */
    var onBackButtonClicked: () -> Unit = {}

    init {
        composeView.apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setupView(this)
            setContent {
                AppTheme {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black)
                    ) {
                        // When fullscreen, the top bar is left out so the player area takes the
                        // whole column.
                        if (!showFullscreen) {
                            topAppBarAndStatusBar(
                                navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) },
                                backgroundColor = Color.Black,
                                contentColor = Color.White,
                                statusBarVisible = true,
                            )
                        }
                        // The factory runs when the AndroidView is first created; the player is
                        // added hidden and stays that way until the screen's onReady makes it
                        // visible, and the padding keeps it clear of the status and navigation
                        // bars.
                        AndroidView(
                            factory = {
                                youtubeView.visibility = View.INVISIBLE
                                youtubeViewContainer.addView(youtubeView)
                                youtubeViewContainer },
                            modifier = Modifier
                                .fillMaxWidth()
                                .statusBarsPadding()
                                .navigationBarsPadding()
                        )
                    }
                }
            }
        }
    }
}
