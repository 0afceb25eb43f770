/*
 * Lets a suspend function that takes one receiver be created or started as a coroutine from
 * ordinary code. createCoroutineUnintercepted returns a continuation that runs the body on its
 * first resume. startUninterceptedOrReturn runs the body at once on the caller's thread and
 * returns either its value or the suspension marker. Both paths pass the completion through
 * probeCoroutineCreated first, and both choose a continuation type by whether the completion's
 * context is EmptyCoroutineContext. intercepted is applied separately when resumes should go
 * through the context's dispatcher.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

public fun <R, T> (suspend (R) -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own fresh state machine
    // through create.
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        // Any other suspend function is called through its Function2 form only when the returned
        // continuation is first resumed.
        createCoroutineFromSuspendFunction(probeCompletion) {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, it)
        }
    }
}

/**
 * Only ContinuationImpl can look up an interceptor in its context, so any other continuation is
 * returned as is.
 */
public fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this

public fun <R, T> (suspend (R) -> T).startUninterceptedOrReturn(
    receiver: R,
    completion: Continuation<T>
): Any? {
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrapIntercepted(probeCoroutineCreated(completion)))
}

private inline fun <T> createCoroutineFromSuspendFunction(
    completion: Continuation<T>,
    crossinline block: (Continuation<T>) -> Any?
): Continuation<Unit> {
    val context = completion.context

    // RestrictedContinuationImpl accepts only the empty context, so any other context needs
    // ContinuationImpl for interception to see it.
    return if (context === EmptyCoroutineContext)
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            // 0: not started, 1: block running, 2: completed
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    // On the first resume, getOrThrow rethrows a failure passed to start instead
                    // of running block. If block suspends, its later result comes back in at label
                    // 1.
                    0 -> {
                        label = 1
                        result.getOrThrow()
                        block(this)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
        } else
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            // 0: not started, 1: block running, 2: completed
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    0 -> {
                        label = 1
                        result.getOrThrow()
                        block(this)
                    }
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
        }
}

// Wraps the completion so that a plain function can be invoked as a coroutine body.
private fun <T> wrapIntercepted(
    completion: Continuation<T>
): Continuation<T> {
    val context = completion.context
    return if (context === EmptyCoroutineContext)
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            // When the body later resumes this wrapper, the value is passed through, or a failure
            // is rethrown, so the base class completes the original completion.
            override fun invokeSuspend(result: Result<Any?>): Any? {
                return result.getOrThrow()
            }
        } else
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? {
                return result.getOrThrow()
            }
        }
}
