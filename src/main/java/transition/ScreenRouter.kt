package transition

import android.animation.Animator
import android.view.View
import app.screens.TransitionDirection

/**
 * Animates the switch from one screen view to the next. The animator is started by the router
 * and returned so the stack can cancel it; the callback runs when it ends, also after a cancel.
 */
interface ScreenRouter {
    fun createAnimator(from: View, to: View, direction: TransitionDirection, callback: AnimationCallback): Animator

    interface AnimationCallback {
        fun onFinished()
    }
}
