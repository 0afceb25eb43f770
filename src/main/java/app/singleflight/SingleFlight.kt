/*
 * Lets only the newest call on a shared AtomicReference keep running. runSingleFlight records its
 * job and started value, cancels and waits for the previous run, then awaits the value.
 * latestValue reads whatever entry is current.
 */
package app.singleflight

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job

object SingleFlight {

    class JobResult<T>(
        val job: Job?,
        val value: T,
    )

    fun <T : Any> createReference(): AtomicReference<JobResult<T>?> = wrap(AtomicReference(null))

    private fun <T : Any> wrap(reference: AtomicReference<JobResult<T>?>): AtomicReference<JobResult<T>?> {
        return reference
    }

    fun <T : Any> latestValue(reference: AtomicReference<JobResult<T>?>): T? {
        return reference.get()?.value
    }

    suspend fun <T : Any, R> runSingleFlight(
        reference: AtomicReference<JobResult<T>?>,
        start: CoroutineScope.() -> T,
        await: suspend (value: T) -> R,
    ): R {
        return coroutineScope {
            val result = JobResult(
                job = coroutineContext.job,
                value = start(this@coroutineScope),
            )
            // This run is published before the old one is cancelled, so a later caller will cancel
            // this run in turn.
            val oldResult = reference.getAndSet(result)
            // The previous run is cancelled and awaited before this one continues.
            oldResult?.job?.cancelAndJoin()

            // Whether await succeeds or throws, compareAndSet clears the entry only if it is still
            // this run's. A newer run's entry is never cleared.
            try {
                await(result.value)
            } catch (e: Throwable) {
                reference.compareAndSet(result, null)
                throw e
            }.also {
                reference.compareAndSet(result, null)
            }
        }
    }
}
