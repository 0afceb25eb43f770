/*
 * Iterable helpers: size with a fallback for non-collections, and flattening nested iterables into
 * one list.
 */
package app.collections

fun <T> Iterable<T>.sizeOrDefault(defaultSize: Int): Int {
    if (this !is Collection<*>) return defaultSize
    return size
}

fun <T> Iterable<Iterable<T>>.flatten(): List<T> {
    val result = mutableListOf<T>()
    forEach { result.addAll(it) }
    return result
}
