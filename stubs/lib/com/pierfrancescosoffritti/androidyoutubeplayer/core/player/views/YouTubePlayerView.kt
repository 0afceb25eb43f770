// Stands in for the YouTube IFrame player host (androidyoutubeplayer core's YouTubePlayerView),
// which can't run here: only the members the app calls. The player is "ready" once initialized and
// keeps the video it was asked to load and whether it plays; fullscreen is entered through
// enterFullscreen, as the player's own fullscreen button would.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions

class YouTubePlayerView(context: Context) : FrameLayout(context), DefaultLifecycleObserver {

    var enableAutomaticInitialization = true
    private val fullscreenListeners = mutableListOf<FullscreenListener>()
    var options: IFramePlayerOptions? = null
        private set
    var released = false
        private set

    /** The player the page drives: the loaded video and whether it is playing. */
    val player = object : YouTubePlayer {
        override fun loadVideo(videoId: String, startSeconds: Float) {
            this@YouTubePlayerView.videoId = videoId
            playing = true
        }

        override fun pause() {
            playing = false
        }
    }
    var videoId: String? = null
        private set
    var playing = false
        private set

    fun addFullscreenListener(listener: FullscreenListener) = fullscreenListeners.add(listener)

    fun initialize(listener: YouTubePlayerListener, playerOptions: IFramePlayerOptions) {
        check(!released) { "The player was released" }
        options = playerOptions
        post { listener.onReady(player) }
    }

    /** What the player's fullscreen button does: hands a fullscreen view to the listeners. */
    fun enterFullscreen() {
        val fullscreenView = View(context)
        fullscreenListeners.forEach { it.onEnterFullscreen(fullscreenView) { fullscreenListeners.forEach { l -> l.onExitFullscreen() } } }
    }

    fun release() {
        released = true
        playing = false
    }

    override fun onStop(owner: LifecycleOwner) {
        player.pause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }
}
