package app.core

import kotlin.reflect.KClass

/**
 * Listeners for changed items, per item class. Whoever changes items of a class calls each listener
 * registered for it with the changed items.
 */
object EventBus {
    val listeners: MutableMap<KClass<*>, MutableList<(List<Any>) -> Unit>> = mutableMapOf()

    fun listeners() = listeners

    /** The app-wide events of [EventBus2], for callers that read them here. */
    val events get() = EventBus2.events
    fun post(event: Any) = EventBus2.post(event)

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> register(noinline listener: (List<T>) -> Unit) {
        listeners.getOrPut(T::class) { mutableListOf() }.add(listener as (List<Any>) -> Unit)
    }

    // Removal relies on the listener comparing equal to the one registered.
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> unregister(noinline listener: (List<T>) -> Unit) {
        listeners[T::class]?.remove(listener as (List<Any>) -> Unit)
    }
}
