/*
 * Shows one YouTube video, named by youtubeCode, in an embedded player that is set up by hand and
 * starts the video at time 0 once the player reports it is ready. The player's fullscreen
 * callbacks move its fullscreen view into the screen's container, switch to landscape and hide the
 * system bars; leaving fullscreen reverses each of these and returns to portrait. inFullscreen and
 * exitFullscreenAction let the back key leave fullscreen through the player's own exit path. The
 * player view is added as a lifecycle observer in installInsetsListener and removed and released
 * in onDestroy.
 */
package app.youtube

import android.content.pm.ActivityInfo
import android.view.View
import app.util.removeFromParent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import nl.fentevex.base.screens.base.DeferredActionScreen
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions

class YoutubeScreen(
    val youtubeCode: String
): DeferredActionScreen() {
    /**
     * Lazy, so createView and installInsetsListener share the same view instance; this screen is
     * passed as its LifecycleOwner.
     */
    private val screenView by lazy { YoutubeScreenView(context, this) }
    private val hostWindow by lazy { activity.window }
    private val insetsController by lazy {
        WindowCompat.getInsetsController(
            hostWindow,
            hostWindow.decorView
        )
    }
    /**
     * Null until onReady fires and again after onDestroy, so the safe call in onPause does nothing
     * before the player is ready.
     */
    private var youTubePlayer: YouTubePlayer? = null
    private var inFullscreen = false
    private var exitFullscreenAction: (() -> Unit)? = null

    private fun handleBack() {
        parentContainer?.pop()
    }

    /**
     * Both listeners are attached here, before the player is initialized.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { handleBack() }
        // Initialization is done by hand through the initialize(...) call below, so the automatic path is
        // switched off.
        screenView.youtubeView.enableAutomaticInitialization = false
        screenView.youtubeView.addFullscreenListener(object : FullscreenListener {
            override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                // Kept so onBackPressed can leave fullscreen through the callback's own exit path,
                // which then reaches onExitFullscreen() and clears it.
                exitFullscreenAction = exitFullscreen
                enterFullscreen(fullscreenView)
            }

            override fun onExitFullscreen() {
                exitFullscreenAction = null
                exitFullscreen()
            }
        })
        screenView.youtubeView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // The player view starts INVISIBLE (set in the AndroidView factory) and is shown
                // only from this point on.
                screenView.youtubeView.visibility = View.VISIBLE
                this@YoutubeScreen.youTubePlayer = youTubePlayer
                youTubePlayer.loadVideo(youtubeCode, 0f)
            }

        }, IFramePlayerOptions.Builder().controls(1).fullscreen(1).build())
        activity.lifecycle.addObserver(screenView.youtubeView)
    }

    private fun enterFullscreen(fullscreenView: View) {
        inFullscreen = true
        // Setting youtubeViewFullScreen also sets showFullscreen, which removes the top bar from
        // the Compose layout.
        screenView.youtubeView.visibility = View.GONE
        screenView.youtubeViewFullScreen = fullscreenView
        screenView.youtubeViewContainer.addView(fullscreenView)
        // Sensor landscape allows either landscape rotation while fullscreen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // system bars are hidden while fullscreen and shown again on exit
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun exitFullscreen() {
        inFullscreen = false
        screenView.youtubeView.visibility = View.VISIBLE
        // The null-safe call makes this step do nothing when no fullscreen view was set.
        screenView.youtubeViewFullScreen?.removeFromParent()
        screenView.youtubeViewFullScreen = null
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        insetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    override fun onPause() {
        youTubePlayer?.pause()
        super.onPause()
    }

    override fun createView(): YoutubeScreenView = screenView

    /**
     * Returns true (back consumed) only while fullscreen; false leaves back handling to the
     * caller.
     */
    override fun onBackPressed(): Boolean {
        return if (inFullscreen) {
            exitFullscreenAction?.invoke()
            true
        } else {
            false
        }
    }

    /**
     * The reference is cleared and the observer removed before the player view is released, then
     * the base class runs.
     */
    override fun onDestroy() {
        youTubePlayer = null
        activity.lifecycle.removeObserver(screenView.youtubeView)
        screenView.youtubeView.release()
        super.onDestroy()
    }
}
