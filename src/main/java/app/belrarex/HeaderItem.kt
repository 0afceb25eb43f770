package app.belrarex

import app.ui.compose.KeyedListAdapter.Keyed as ListItem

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
