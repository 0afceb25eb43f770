/*
 * Supplies the calling thread's shared ThreadLocalRandom as the engine's random source.
 */
package app.random

import app.engine.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ThreadLocalRandomProvider : RandomProvider() {
    override fun random(): Random {
        return ThreadLocalRandom.current()
    }
}
