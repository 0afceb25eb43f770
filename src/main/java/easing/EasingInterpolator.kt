package easing

import android.view.animation.Interpolator

/**
 * Lets an Animator follow one of the [EasingCurve]s.
 */
class EasingInterpolator(private val curve: EasingCurve) : Interpolator {
    override fun getInterpolation(input: Float): Float = curve.ease(input)
}
