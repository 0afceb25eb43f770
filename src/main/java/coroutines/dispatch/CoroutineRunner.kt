/*
 * Starts suspend blocks without dispatcher interception and turns their outcome into either a
 * completion callback or a scope-coroutine state. startCoroutine drives a plain Continuation,
 * setting the completion's thread context around the first run and resuming the completion itself
 * when the block finishes or throws without suspending. runImmediate and runDeferred both go
 * through runBlockAndResume, which moves a ScopeCoroutine towards completion; the two differ only
 * in when an exceptional final state is rethrown.
 */
@file:JvmName("CoroutineRunner")

package coroutines.dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>)
{
    // Every later step uses the continuation returned here rather than the one passed in.
    val realCompletion = probeCoroutineCreated(completion)
    val result = runCatching {
        val context = realCompletion.context
        val oldValue = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(realCompletion)
            block.startCoroutineUninterceptedOrReturn(receiver, realCompletion)
        } finally {
            // Runs in finally, so the thread context is restored even when the block throws.
            restoreThreadContext(context, oldValue)
        }
    }.getOrElse {
        // A failing dispatcher is reported with its underlying cause
        val e = (it as? DispatchException)?.cause ?: it
        realCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes realCompletion itself later, so resuming here as well would
    // complete it twice.
    if (result === COROUTINE_SUSPENDED) {
        return
    }
    @Suppress("UNCHECKED_CAST")
    realCompletion.resumeWith(Result.success(result as T))
}

// Completes the coroutine with the dispatcher's cause and rethrows it
private fun cancelOnDispatchError(coroutine: ScopeCoroutine<*>, e: DispatchException): Nothing {
    coroutine.makeCompleting(CompletedExceptionally(e.cause))
    throw e.cause
}

// True unless the exception is a timeout raised by this very coroutine
private fun isForeignTimeout(coroutine: ScopeCoroutine<*>, e: Throwable): Boolean {
    return e !is TimeoutCancellationException || e.coroutine != coroutine
}

fun <R, T> runImmediate(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    return runBlockAndResume(coroutine, true, receiver, block)
}

fun <R, T> runDeferred(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    return runBlockAndResume(coroutine, false, receiver, block)
}

/**
 * Returns COROUTINE_SUSPENDED, the unboxed final state or the block's own result, or throws the
 * failure cause.
 */
private fun <R, T> runBlockAndResume(coroutine: ScopeCoroutine<T>, immediate: Boolean, receiver: R, block: suspend R.() -> T): Any? {
    val result: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: DispatchException) {
        // cancelOnDispatchError returns Nothing, so this branch always throws and never yields a
        // result.
        cancelOnDispatchError(coroutine, e)
    } catch (e: Throwable) {
        // Other failures become a state value instead of being thrown, so makeCompletingOnce
        // records them like a normal result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val newState = coroutine.makeCompletingOnce(result)
    // Still waiting for children to finish
    if (newState === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    coroutine.afterCompletionUndispatched()
    if (newState is CompletedExceptionally) {
        // In deferred mode a TimeoutCancellationException raised by this same coroutine is not
        // rethrown here; it falls through to the checks on the block's own result.
        if (immediate || isForeignTimeout(coroutine, newState.cause)) {
            throw newState.cause
        }
        // Example: in deferred mode, if the coroutine timed out but the block returned 5, no
        // exception is thrown and 5 is returned below.
        if (result is CompletedExceptionally) {
            throw result.cause
        }
    } else {
        return newState.unboxState()
    }
    return result
}
