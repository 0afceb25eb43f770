/*
 * Compose state for a poll dialog: the poll being shown, visibility and dismissable flags, and a
 * plain callback that receives the poll and the chosen option.
 */
package app.dashboard.views

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixvario.model.Poll

class ModalState {
    var dialog by mutableStateOf<Poll?>(null)

    var onAction: (Poll, Poll.PollOption) -> Unit = { _, _ -> }

    var visible by mutableStateOf(false)
    var dismissable by mutableStateOf(false)

    /**
     * Recomputes only when dialog changes, and is true whenever a poll is set.
     */
    val dialogOpen by derivedStateOf { dialog != null }
}
