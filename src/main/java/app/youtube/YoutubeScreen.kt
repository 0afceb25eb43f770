package app.youtube

import android.content.pm.ActivityInfo
import android.view.View
import app.util.removeFromParent
import g2.j0_2
import g2.x0_2
import nl.fentevex.base.screens.base.DeferredActionScreen
import r6.e_2
import s6.b_2

class YoutubeScreen(
    val youtubeCode: String
): DeferredActionScreen() {
    private val screenView by lazy { YoutubeScreenView(context, this) }
    private val hostWindow by lazy { activity.window }
    private val insetsController by lazy {
        j0_2.a(
            hostWindow,
            hostWindow.decorView
        )
    }
    private var youTubePlayer: e_2? = null
    private var inFullscreen = false
    private var exitFullscreenAction: (() -> Unit)? = null

    private fun handleBack() {
        parentContainer?.pop()
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = { handleBack() }
        // Initialization is done by hand through the d(...) call below, so the automatic path is
        // switched off.
        screenView.youtubeView.setEnableAutomaticInitialization(false)
        screenView.youtubeView.c(object : b_2 {
            override fun a(fullscreenView: View, exitFullscreen: () -> Unit) {
                // Kept so onBackPressed can leave fullscreen through the callback's own exit path,
                // which then reaches b() and clears it.
                exitFullscreenAction = exitFullscreen
                enterFullscreen(fullscreenView)
            }

            override fun b() {
                exitFullscreenAction = null
                exitFullscreen()
            }
        })
        screenView.youtubeView.d(object : s6.a_2() {
            override fun a(youTubePlayer: e_2) {
                // The view stays INVISIBLE from the factory until this callback runs.
                screenView.youtubeView.visibility = View.VISIBLE
                this@YoutubeScreen.youTubePlayer = youTubePlayer
                youTubePlayer.e(youtubeCode, 0f)
            }

        }, t6.a_2.a_3().d(1).e(1).c())
        activity.lifecycle.a(screenView.youtubeView)
    }

    private fun enterFullscreen(fullscreenView: View) {
        inFullscreen = true
        // The inline view is hidden while the fullscreen view shares its container; the
        // youtubeViewFullScreen setter also hides the top bar.
        screenView.youtubeView.visibility = View.GONE
        screenView.youtubeViewFullScreen = fullscreenView
        screenView.youtubeViewContainer.addView(fullscreenView)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // system bars are hidden while fullscreen and shown again on exit
        insetsController.e(2)
        insetsController.a(x0_2.n_2.i())
    }

    private fun exitFullscreen() {
        inFullscreen = false
        screenView.youtubeView.visibility = View.VISIBLE
        // Detach before dropping the reference, or the view stays attached with nothing left to
        // remove it.
        screenView.youtubeViewFullScreen?.removeFromParent()
        screenView.youtubeViewFullScreen = null
        // Exit always returns to portrait, whatever the orientation was before fullscreen.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        insetsController.f(x0_2.n_2.i())
    }

    override fun onPause() {
        youTubePlayer?.b()
        super.onPause()
    }

    override fun createView(): YoutubeScreenView = screenView

    override fun onBackPressed(): Boolean {
        // Back is consumed only while fullscreen; otherwise false leaves it to the caller.
        return if (inFullscreen) {
            exitFullscreenAction?.invoke()
            true
        } else {
            false
        }
    }

    override fun onDestroy() {
        youTubePlayer = null
        screenView.youtubeView.i()
        super.onDestroy()
    }
}
