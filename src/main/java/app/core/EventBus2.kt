package app.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide events. Collectors filter [events] by type; an event reaches only the collectors that
 * are active when it is posted.
 */
object EventBus2 {
    private val mutableEvents = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    val events: SharedFlow<Any> = mutableEvents.asSharedFlow()

    fun events() = events

    /** Posts without suspending; the buffer holds events that collectors have not taken yet. */
    fun post(event: Any) {
        mutableEvents.tryEmit(event)
    }
}
