package transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import easing.EasingCurve
import easing.EasingInterpolator
import app.screens.TransitionDirection

/**
 * Fades the outgoing view out above the incoming one; the set and its end callback cover both
 * fades.
 */
class FadeTransition : ScreenRouter
{
    /**
     * This implementation fades out the `from` view and fades in the `to` view,
     * while calling the callback.onFinished() method when the animation is done.
     */
    override fun createAnimator(from : View, to : View, direction : TransitionDirection, callback: ScreenRouter.AnimationCallback) : Animator
    {
        // Move fading-out view to front
        from.bringToFront()

        // Create animators for from and to views
        val outAnimator = ObjectAnimator.ofFloat( from, "alpha", 1f, 0f )
        val inAnimator = ObjectAnimator.ofFloat( to, "alpha", 0f, 1f )

        // Set duration of fade-out and fade-in
        outAnimator.duration = 200
        // The set ends after the longer 300 ms fade-in, so the outgoing view stays fully
        // transparent for the last 100 ms.
        inAnimator.duration = 300

        // Set custom interpolators:
        outAnimator.interpolator = EasingInterpolator( EasingCurve.CIRC_OUT )
        inAnimator.interpolator = EasingInterpolator( EasingCurve.CIRC_IN )

        // Create and start animation
        val animatorSet = AnimatorSet()
        animatorSet.addListener(FadeListener(callback,from))
        animatorSet.playTogether( outAnimator, inAnimator )
        animatorSet.start()
        return animatorSet
    }

    private class FadeListener(private val callback: ScreenRouter.AnimationCallback, private val view: View) : AnimatorListenerAdapter()
    {
        override fun onAnimationEnd(animation: Animator)
        {
            callback.onFinished()
            // The fade-out left this view at alpha 0, so restore it after the callback so it is
            // visible if shown again.
            view.alpha = 1f
        }
    }

}
