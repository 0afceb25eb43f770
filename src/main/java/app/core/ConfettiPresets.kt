package app.core

import nl.dionsegijn.konfetti.core.Angle
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.Spread
import nl.dionsegijn.konfetti.core.emitter.Emitter
import java.util.concurrent.TimeUnit

/**
 * The confetti bursts the app plays for a celebration: the primary burst shoots up from the left
 * edge, the secondary one from the right; [delay] (ms) postpones the start.
 */
object ConfettiPresets {
    private val colors = listOf(0xfce18a, 0xff726d, 0xf4306d, 0xb48def)

    private fun sideParty(angle: Int, x: Double, delay: Int) = Party(
        speed = 30f,
        maxSpeed = 50f,
        damping = 0.9f,
        angle = angle,
        spread = Spread.SMALL,
        colors = colors,
        position = Position.Relative(x, 0.5),
        delay = delay,
        emitter = Emitter(duration = 2, TimeUnit.SECONDS).perSecond(60)
    )

    fun primary(delay: Int = 0): List<Party> = listOf(sideParty(Angle.RIGHT - 45, 0.0, delay))

    fun secondary(delay: Int = 0): List<Party> = listOf(sideParty(Angle.LEFT + 45, 1.0, delay))
}
