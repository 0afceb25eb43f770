/*
 * Provides overridable hooks for attaching a suppressed exception and for creating an Engine,
 * which defaults to DefaultEngine. The addSuppressed method is found once by reflection over
 * Throwable's public methods.
 */
package app.suppression

import app.engine.DefaultEngine
import app.engine.Engine
import java.lang.reflect.Method

abstract class SuppressionStrategy {

    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // If the lookup found nothing, the ?. call skips the invocation.
        SuppressMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): Engine {
        return DefaultEngine()
    }

    private object SuppressMethods {
        private val methods: Array<Method> = Throwable::class.java.methods

        val addSuppressedMethod: Method? = methods
            .firstOrNull {
                it.name == "addSuppressed" &&
                        it.parameterTypes.single() == Throwable::class.java
            }
        val getSuppressedMethod: Method? = methods
            .firstOrNull {
                it.name == "getSuppressed"
            }
    }
}
