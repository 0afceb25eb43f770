/*
 * Wraps an enum's entries array in an array-backed EnumEntries list.
 */
package app.enums

/** Create enum entries */
object EnumEntriesFactory {

    fun <E : Enum<E>> fromEntries(entries: Array<E>): EnumEntries<E> {
        return EnumEntriesList(entries)
    }

}
