/*
 * Wraps a RegistrationRequest as a keyed list entry. Its mutable selected and expanded flags are
 * passed to ListCellWithDivider by RegistrationItemsContent.
 */
package app.normezo.event

import app.ui.compose.KeyedListAdapter.Keyed as KeyedItem
import app.events.RegistrationRequest

open class RegistrationRequestItem(
    val item: RegistrationRequest,
    override val key: String,
) : KeyedItem {

    var isSelected: Boolean = false
    var isExpanded: Boolean = false
}
