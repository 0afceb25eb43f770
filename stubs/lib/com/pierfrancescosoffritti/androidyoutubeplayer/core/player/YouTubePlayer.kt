// Stands in for the YouTube IFrame player host (androidyoutubeplayer core's YouTubePlayer), which
// can't run here: only the members the app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player

interface YouTubePlayer {
    fun loadVideo(videoId: String, startSeconds: Float)
    fun pause()
}
