/*
 * Keyed list entry holding only a key; the registration list shows it as empty-state text.
 */
package app.normezo.event

import app.ui.compose.KeyedListAdapter.Keyed as KeyedItem

open class PlaceholderItem(override val key: String) : KeyedItem
