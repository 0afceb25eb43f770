/*
 * Maps a list position to the type value that typeOf gives for the item there.
 */
package app.normezo.event

import kotlin.jvm.internal.Lambda

class ItemTypeMapper(
    private val typeOf: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = typeOf.invoke(items[index])
}
