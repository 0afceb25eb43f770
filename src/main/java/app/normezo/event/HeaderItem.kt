package app.normezo.event

/**
 * Header item showing a registration status section title.
 */
open class HeaderItem(
    val title: String,
    override val key: String
) : KeyedItem
