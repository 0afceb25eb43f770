package app.belrarex

/**
 * Section title row. Its key is the status prefix plus "Header".
 */
open class HeaderItem(
            /**
             * The title of the section
             */
            val title: String,

            override val key: String
        ) : ListItem
