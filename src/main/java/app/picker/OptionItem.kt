package app.picker

/**
 * An entry a picker lists: matched by id, shown by its title.
 */
interface OptionItem {
    val id: String?
    val title: String
}
