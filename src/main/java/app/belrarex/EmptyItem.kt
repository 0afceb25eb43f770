/*
 * List row that carries only its key, with no content of its own.
 */
package app.belrarex

import app.ui.compose.KeyedListAdapter.Keyed as ListItem

open class EmptyItem(override val key: String) : ListItem
