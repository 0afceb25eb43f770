package transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import easing.EasingCurve
import easing.EasingInterpolator
import app.screens.TransitionDirection

class SlideVerticalTransition : ScreenRouter
{
    override fun createAnimator(
        from: View,
        to: View,
        direction: TransitionDirection,
        callback: ScreenRouter.AnimationCallback
    ) : Animator
    {
        val group = from.parent as ViewGroup // NPE when not part of the view hierarchy

        // Create a simple view which sits on top of everything to apply the backdrop fade in/out
        val backdrop = View(from.context)
        backdrop.setBackgroundColor(Color.BLACK)
        val backdropParams = ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT )
        // Added last, so it covers both screens until the next step lifts only the top view above
        // it, leaving the other screen under the dim.
        group.addView(backdrop, backdropParams)

        // Bring the "to"-view to front if doing forward animation, or the "from"-view when doing backwards animation.
        val topView = if(direction== TransitionDirection.FORWARD) to else from
        topView.bringToFront()

        // Fade color from transparent to black, or from black to transparent, depending on the direction
        val fromAlpha = floatArrayOf(0f,0.8f)
        // Going back, the dim lifts from 0.8 to 0 as the top view leaves.
        if(direction==TransitionDirection.BACKWARD) fromAlpha.reverse()

        // The top view always starts off-screen, so translate it from the bottom edge of the parent ViewGroup to its top edge.
        // The direction is reversed when going back.
        val translateY = floatArrayOf(group.height.toFloat(),0f)
        // With a height of 1920, forward slides 1920 to 0 px and backward 0 to 1920 px. The height
        // is read once here, so a group not yet laid out gives 0 and no slide.
        if(direction==TransitionDirection.BACKWARD) translateY.reverse()

        // Create the animation
        val backdropAnimator = ObjectAnimator.ofFloat(  backdrop, "alpha", *fromAlpha )
        val toViewAnimator = ObjectAnimator.ofFloat(    topView, "translationY", *translateY )

        // Create set and let the animations of the children happen together
        val slideAnimator = AnimatorSet()
        // This duration and the chosen interpolator apply to both child animators, keeping slide
        // and dim in step.
        slideAnimator.duration = 300

        // Ease in when going back, ease out when going forward
        slideAnimator.interpolator = if(direction== TransitionDirection.BACKWARD)
            EasingInterpolator( EasingCurve.QUINT_IN )
        else
            EasingInterpolator( EasingCurve.QUINT_OUT )

        slideAnimator.addListener( SlideVerticalListener( group, backdrop, callback ))
        slideAnimator.playTogether(toViewAnimator, backdropAnimator)
        slideAnimator.start()
        return slideAnimator
    }

    private class SlideVerticalListener(
        private val group: ViewGroup,
        private val backdrop: View,
        private val callback: ScreenRouter.AnimationCallback
    ) : AnimatorListenerAdapter()
    {
        override fun onAnimationEnd(animation: Animator)
        {
            // onAnimationEnd also runs after a cancel, so the backdrop is always removed, and
            // before the callback fires.
            group.removeView(backdrop)
            callback.onFinished()
        }
    }
}
