/*
 * Fades the incoming screen view in from transparent over the outgoing one, then tells the router
 * callback it is done.
 */
package app.screens2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import app.screens.TransitionDirection
import easing.EasingCurve
import easing.EasingInterpolator
import transition.ScreenRouter

/*
 * Simple transition with alpha animation
 */
class FadeTransition : ScreenRouter {
    override fun createAnimator(
        from: View,
        to: View,
        direction: TransitionDirection,
        callback: ScreenRouter.AnimationCallback
    ): Animator {
        // Raised first so the old view stays visible beneath it while alpha rises.
        to.bringToFront()
        return ObjectAnimator.ofFloat(to, "alpha", 0f, 1f).apply {
            duration = 200
            interpolator = EasingInterpolator(EasingCurve.CIRC_IN)

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    callback.onFinished()
                }
            })
            // Started here, so the caller gets an already running animator.
            start()
        }
    }
}
