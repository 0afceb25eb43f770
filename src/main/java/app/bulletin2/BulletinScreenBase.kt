/*
 * Holds the shared list state and event hooks for a screen showing bulletins of one type. Loading
 * and the counter are Compose state, so reading them in composition triggers recomposition when
 * they change.
 */
package app.bulletin2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixvario.model.Member
import app.ui.compose.LazyListViewModel
import nl.fentevex.base.networking.requests.PagedListRequest2

abstract class BulletinScreenBase(
    val bulletinType: BulletinType,
) : LazyListViewModel() {
    val label: String get() = bulletinType.label
    /**
     * Starts as true; nothing in this class changes it.
     */
    var isActive = true
    private val loadingState = mutableStateOf(false)
    var isLoading: Boolean
        get() = loadingState.value
        set(value) {
            loadingState.value = value
        }

    override val items: SnapshotStateList<Any> = mutableStateListOf()
    /**
     * Items can mix bulletins with other entries; this filters a new list on every read.
     */
    val bulletins: List<Bulletin> get() = items.filterIsInstance<Bulletin>()

    val counterState: MutableState<Dp> = mutableStateOf(0.dp)

    /**
     * Every handler defaults to a no-op, so the UI may call them before a screen assigns real
     * ones.
     */
    var onBulletinClicked: (Bulletin) -> Unit = {}
    var onHeaderClicked: (Bulletin.Owner) -> Unit = {}
    var onDeleteBulletinItemClicked: (Bulletin) -> Unit = {}
    var onAuthorClicked: (Member) -> Unit = {}
    var onReact: (Bulletin, ReactionType?, () -> Unit) -> Unit = { _, _, _ -> }
    var onLikesPressed: (Bulletin) -> Unit = {}
    var onCommentsPressed: (Bulletin, Boolean) -> Unit = { _, _ -> }

    override var request: PagedListRequest2<*>? = null
}
