package easing

import kotlin.math.sqrt

/**
 * Easing curves after Robert Penner: each maps the elapsed fraction 0..1 to the animated fraction.
 */
enum class EasingCurve(val ease: (Float) -> Float) {
    CIRC_IN({ t -> 1f - sqrt(1f - t * t) }),
    CIRC_OUT({ t -> sqrt(1f - (t - 1f) * (t - 1f)) }),
    CUBIC_OUT({ t -> (t - 1f).let { it * it * it + 1f } }),
    QUINT_IN({ t -> t * t * t * t * t }),
    QUINT_OUT({ t -> (t - 1f).let { it * it * it * it * it + 1f } }),
}
