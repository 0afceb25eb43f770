/*
 * Singleton descending comparator that swaps the operands of compareTo. Calling reversed() returns
 * the ascending singleton, so reversing twice yields the original.
 */
package app.util.comparison

internal object ReverseOrderComparator : Comparator<Comparable<Any>> {
    fun compareReverse(
        a: Comparable<Any>,
        b: Comparable<Any>,
    ): Int = b.compareTo(a)

    override fun compare(
        a: Comparable<Any>,
        b: Comparable<Any>,
    ): Int = compareReverse(a, b)

    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
