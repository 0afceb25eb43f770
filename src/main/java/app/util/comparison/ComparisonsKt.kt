/*
 * Builds comparators that rank values by key selectors taken in order, moving to the next key only
 * on a tie and placing nulls first. It also hands out the shared ascending comparator cast to the
 * caller's type.
 */
package app.util.comparison

fun <T> compareBy(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
    // An empty selector list throws IllegalArgumentException here, when the comparator is built,
    // rather than later during sorting.
    require(selectors.isNotEmpty())
    return Comparator { a, b -> compareBySelectors(a, b, selectors) }
}

// Null sorts before any non-null value.
fun compareNullableValues(
    a: Comparable<Any>?,
    b: Comparable<Any>?,
): Int {
    // This identity check returns 0 when both values are null, so two nulls tie.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return a.compareTo(b)
}

private fun <T> compareBySelectors(
    a: T,
    b: T,
    selectors: Array<out (T) -> Comparable<*>?>,
): Int {
    for (sel in selectors) {
        val va = sel(a)
        val vb = sel(b)
        val cmp = compareNullableValues(va as? Comparable<Any>, vb as? Comparable<Any>)
        // With selectors age then name, ages 30 and 30 tie, so the comparison of the names "Ann"
        // and "Bob" decides and gives a negative result.
        if (cmp != 0) return cmp
    }
    return 0
}

/**
 * This unchecked cast is what lets one shared object serve every T, since generic types are erased
 * at runtime.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Comparable<T>> naturalOrder(): Comparator<T> =
    NaturalOrderComparator as Comparator<T>
