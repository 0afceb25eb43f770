package app.properties

/**
 * The label/value properties of a house, in the order the API sends them.
 */
class PropertyList<T>(items: List<T>) : List<T> by items {
    companion object {
        fun <T> of(items: List<T>) = PropertyList(items)
    }
}

fun <T> List<T>.toPropertyList() = PropertyList(this)
