/*
 * Keeps one main-thread coroutine scope behind a delegated property. cancel() drops the scope, and
 * the next read builds a fresh one, so the holder stays usable after cancellation.
 */
package app.compose.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.reflect.KProperty

class CoroutineScopeHolder {
    private var scope: CoroutineScope? = null
    fun cancel() {
        scope?.cancel()
        scope = null
    }

    // Lazily creates the scope again after it has been cancelled
    operator fun getValue(thisObj: Any?, property: KProperty<*>): CoroutineScope {
        if (scope == null) {
            // SupervisorJob keeps one failing child from cancelling its siblings or the scope.
            scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        }
        return scope!!
    }
}
