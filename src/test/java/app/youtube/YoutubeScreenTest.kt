/*
 * Opens YoutubeScreen with a video id, finds its YouTubePlayerView in the decor view tree, and
 * reads the player's videoId, playing, options and released state. Back is pressed twice: the
 * first press only leaves fullscreen and restores portrait, and the second closes the screen and
 * releases the player.
 */
package app.youtube

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The YouTube player, up to the player stand-in: the video plays, fullscreen turns landscape, back leaves it. */
class YoutubeScreenTest : AppTest() {

    @Test
    fun theVideoPlaysAndBackLeavesFullscreenBeforeTheScreen() {
        startAsMember()
        open(YoutubeScreen("M7lc1UVf-VE"))
        val player = find(activity.window.decorView)!!
        assertEquals("M7lc1UVf-VE", player.videoId)
        assertTrue(player.playing)
        assertEquals(mapOf("controls" to 1, "fs" to 1), player.options!!.playerVars)
        // Fullscreen is entered on the UI thread, where view calls belong, and settle lets the
        // orientation request take effect.
        activity.runOnUiThread { player.enterFullscreen() }
        kit.settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        kit.back()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(current is YoutubeScreen)
        kit.back()
        assertFalse(current is YoutubeScreen)
        assertTrue(player.released)
    }

    /**
     * Searches depth-first: the view itself is returned if it matches, otherwise each child of a
     * ViewGroup is searched in order, and a leaf that does not match gives null.
     */
    private fun find(v: View): YouTubePlayerView? = v as? YouTubePlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
