package app.normezo.event

import app.ui.compose.KeyedListAdapter.Keyed as KeyedItem

/**
 * Header item showing a registration status section title.
 */
open class HeaderItem(
    val title: String,
    override val key: String
) : KeyedItem
