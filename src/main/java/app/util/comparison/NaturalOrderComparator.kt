/*
 * Singleton ascending comparator that delegates to each value's own compareTo. Calling reversed()
 * returns the descending singleton rather than wrapping this one.
 */
package app.util.comparison

internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    fun compareNatural(
        a: Comparable<Any>,
        b: Comparable<Any>,
    ): Int = a.compareTo(b)

    override fun compare(
        a: Comparable<Any>,
        b: Comparable<Any>,
    ): Int = compareNatural(a, b)

    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
