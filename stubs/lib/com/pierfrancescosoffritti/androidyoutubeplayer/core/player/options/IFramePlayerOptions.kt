// Stands in for the YouTube IFrame player host (androidyoutubeplayer core's IFramePlayerOptions),
// which can't run here: only the members the app calls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options

/** The IFrame player parameters, as the player page would receive them. */
class IFramePlayerOptions private constructor(val playerVars: Map<String, Int>) {

    class Builder {
        private val vars = mutableMapOf<String, Int>()

        /** 1 shows the player controls, 0 hides them. */
        fun controls(controls: Int) = apply { vars["controls"] = controls }

        /** 1 shows the fullscreen button, 0 hides it. */
        fun fullscreen(fullscreen: Int) = apply { vars["fs"] = fullscreen }

        fun build() = IFramePlayerOptions(vars.toMap())
    }
}
