/*
 * Holds Compose snapshot state for Bulletin entries: an observable list, loading and visible
 * flags, and event callbacks that each do nothing until assigned.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixvario.model.Member
import app.bulletin2.Bulletin
import app.bulletin2.ReactionType

class DashboardViewModel {
    val scope = mutableStateListOf<Bulletin>()
    var loading by mutableStateOf(false)
    var visible by mutableStateOf(false)
    var onPrimaryTap: (Bulletin) -> Unit = {}
    var onSecondaryTap: (Bulletin.Owner) -> Unit = {}
    var onDetailTap: (Member) -> Unit = {}
    var onRowAction: (Bulletin, String) -> Unit = { _, _ -> }
    /**
     * Receives the Bulletin, a ReactionType that may be null, and a function to call; the default
     * ignores all three arguments.
     */
    var onSectionChange: (Bulletin, ReactionType?, () -> Unit) -> Unit = { _, _, _ -> }
    var onHeaderTap: (Bulletin) -> Unit = {}
    var onToggle: (Bulletin, Boolean) -> Unit = { _, _ -> }
    var onRefresh: () -> Unit = {}
}
