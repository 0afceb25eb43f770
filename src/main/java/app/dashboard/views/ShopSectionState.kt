/*
 * Holds observable state for a shop section: a list of members, expanded and loading flags, and a
 * selection callback.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixvario.model.Member

class ShopSectionState {
    val pageState = mutableStateListOf<Member>()

    var isExpanded by mutableStateOf(false)
    var isLoading by mutableStateOf(false)

    /**
     * Defaults to a no-op until a caller assigns a handler.
     */
    var onSelect: (Member) -> Unit = { /*ignore*/ }
}
