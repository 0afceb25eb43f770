/*
 * Presents an enum's entries array as a read-only list. Lookups do not scan: they use each
 * element's ordinal as its index and check that slot by identity.
 */
package app.enums

import java.io.Serializable

/**
 * [EnumEntries] implementation backed by an array of enum entries.
 */
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) :
    AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int
        get() = entries.size

    /**
     * Only the slot at the element's ordinal is checked. An element stored anywhere else, or whose
     * ordinal is past the end, counts as absent.
     */
    override fun contains(element: E): Boolean =
        entries.getOrNull(element.ordinal) === element

    override fun indexOf(element: E): Int =
        (element.ordinal).takeIf { entries.getOrNull(it) === element } ?: -1

    /**
     * This matches indexOf, since only one slot, the one at the ordinal, can hold the element.
     */
    override fun lastIndexOf(element: E): Int =
        (element.ordinal).takeIf { entries.getOrNull(it) === element } ?: -1

    override fun get(index: Int): E {
        // bounds check before reading the backing array
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }
}
