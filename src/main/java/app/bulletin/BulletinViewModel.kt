/*
 * Loads a paged list of bulletins for one item and keeps it in the list held by
 * BulletinScreenBase, parsing each entry with Bulletin.fromJSON. setUpCallbacks must run first. It
 * points the base's UI callbacks at private handlers, most of which only turn a tap into a Screen
 * passed to eventSink. It also starts a collector that merges BulletinItemsUpdatedEvent items into
 * the list by id. The inherited isActive flag acts as a stale marker: refreshIfStale and
 * onItemUpdated set it, and reloadIfNeeded clears it and reloads. Delete and reaction taps build
 * network requests held in two fields, and cancelRequest stops them along with the base's own
 * request.
 */
package app.bulletin

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import ixvario.screen.IxvarioItem
import app.ixvario.detail.ItemDetailScreen
import app.ixvario.model.Member
import app.bulletin2.Bulletin
import app.bulletin2.BulletinFormScreen
import app.bulletin2.BulletinItemDetail
import app.bulletin2.BulletinItemRequest
import app.bulletin2.BulletinItemsUpdatedEvent
import app.bulletin2.BulletinScreenBase
import app.bulletin2.BulletinType
import app.bulletin2.ItemSummary
import app.bulletin2.ReactionRequest
import app.bulletin2.ReactionType
import app.compose.extensions.mergeUpdatedElements
import app.config.ItemType
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.BulletinItemRequest as BulletinItemDeletedEvent
import app.main.StringIds
import app.member.UserProfileScreen
import app.screens.Screen
import app.screens.likes.LikeCommentListScreen
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import comments.CommentsScreen
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject

/**
 * context resolves the dialog strings, and lifecycleOwner scopes the event collector. itemType and
 * itemId build the request path and are also checked in onItemUpdated.
 */
class BulletinViewModel(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner, private val itemId: String,
    private val itemType: ItemType
) :
    BulletinScreenBase(BulletinType.Bulletin) {

    /**
     * Holds the latest request built by bindReactionController; each bind replaces it, and only
     * cancelRequest cancels it.
     */
    private var reactionController: NetworkRequest? = null
    /**
     * The one reaction request kept at a time; react cancels it before starting the next, so a
     * quick second tap supersedes the first.
     */
    private var reactionHandle: NetworkRequest? = null

    /**
     * Compose state backing selectedSection, so composables that read it recompose when it
     * changes.
     */
    private val selectedSectionState = mutableStateOf<IxvarioItem?>(null)
    var selectedSection: IxvarioItem?
        get() = selectedSectionState.value
        set(value) { selectedSectionState.value = value }
    /**
     * Stays a no-op until setUpCallbacks points it at emitSectionNavigation; only this class can
     * reassign it.
     */
    var sectionAction: () -> Unit = ::doNothing
        private set
    /**
     * Receives every Screen the tap handlers produce; until the host assigns it, ignoreItemEvent
     * drops them.
     */
    var eventSink: (Screen) -> Unit = ::ignoreItemEvent

    /**
     * This only flags the list; the reload itself happens in reloadIfNeeded. Example: a gap of
     * 1,860,000 ms (31 minutes) exceeds 1,800,000 ms, so isActive becomes true; a gap of exactly
     * 1,800,000 ms leaves it unchanged.
     */
    fun refreshIfStale() {
        val now = System.currentTimeMillis()

        // Refresh when the last refresh is more than 30 minutes ago
        if (now - lastRefreshTime > 30 * 60 * 1000) {
            isActive = true
        }
    }

    /**
     * The first callback posts BulletinItemDeletedEvent on EventBus2. The second opens the
     * delete-failed dialog, whose retry button builds another request for the same item.
     */
    private fun bindReactionController(item: Bulletin) {
        reactionController = BulletinItemRequest(bulletinType, item,
            {
                logItemEvent(item)
            },
            {
                showItemOptionsDialog(item)
            }
        )
    }

    private fun logItemEvent(item: Bulletin) {
        EventBus2.post(BulletinItemDeletedEvent(item))
    }

    /**
     * Stored in the inherited dialog property; retry calls rebindItem, while cancel has no action
     * attached.
     */
    private fun showItemOptionsDialog(item: Bulletin) {
        val dialog = AlertDialog()
        dialog.setText(getStringResource(context, StringIds.deleteFailedText))
        dialog.setTitle(getStringResource(context, StringIds.deleteFailedTitle))
        dialog.setConfirmButton(getStringResource(context, StringIds.retry)) {
            rebindItem(item)
        }
        dialog.setCancelButton(getStringResource(context,
            StringIds.cancel
        ))
        this.dialog = dialog
    }

    private fun rebindItem(item: Bulletin) {
        bindReactionController(item)
    }

    /**
     * Cancels any earlier page request so only one load runs at a time. resetPaging runs before
     * pageNumber is read, so the request uses the page as it stands after the reset. For apiPath
     * groups and itemId 42, the path is groups/42/bulletin.
     */
    private fun loadBulletins(refresh: Boolean = false) {
        request?.cancel()

        val params = listOf("sort" to "-date")

        resetPaging(refresh)

        val urlPath =
            itemType.apiPath + "/" + itemId + "/bulletin"

        // The refresh flag is captured by both callbacks, so success and failure handling know
        // which kind of load finished.
        request = (PagedListRequest2(page = pageNumber, path = urlPath, parameters = params,
            parser = BulletinItemParser(Bulletin), authenticated = true,
            onSuccess = { pageNr: Int, bulletins: List<Bulletin> ->
                onBulletinsLoaded(refresh, pageNr, bulletins)
            },
            onError = { _: String, _: Int? ->
                onLoadError(refresh)
            }
        ))
    }

    private fun onBulletinsLoaded(refresh: Boolean, pageNr: Int, bulletins: List<Bulletin>) {
        onItemsLoaded(refresh, pageNr, bulletins)
    }

    /**
     * The base decides how to show the failure; its retry action repeats the load with the same
     * refresh flag.
     */
    private fun onLoadError(refresh: Boolean) {
        onAfterRequestFailure(refresh, context) {
            retryLoad(refresh)
        }
    }

    private fun retryLoad(refresh: Boolean) {
        loadBulletins(refresh)
    }

    private fun onAuthorClicked(user: Member) {
        eventSink(UserProfileScreen(user))
    }

    private fun doNothing() {

    }

    /**
     * A confirmation dialog with destructive button colors. Only the delete button acts, building
     * a request for the item through rebindItemFromDelete.
     */
    private fun onDeleteBulletinItemClicked(item: Bulletin) {
        val dialog = AlertDialog()
        dialog.text = (getStringResource(context,
            StringIds.deleteBulletinText
        ))
        dialog.title = (
            getStringResource(
                context,
                StringIds.deleteBulletinTitle
            )
        )
        dialog.buttonColors = {
            ZMButtonDefaults.destructiveButtonColors()
        }
        dialog.setConfirmButton(getStringResource(context,
            StringIds.delete
        )) {
            rebindItemFromDelete(item)
        }
        dialog.setCancelButton(getStringResource(context,
            StringIds.cancel
        ))
        this.dialog = dialog
    }

    private fun rebindItemFromDelete(item: Bulletin) {
        bindReactionController(item)
    }

    private fun ignoreItemEvent(it: Screen) {
    }

    /**
     * Wired as onLoadMore: it loads only when the base's shouldLoadMore() returns true, and it
     * passes refresh = true.
     */
    private fun refreshIfActive() {
        if (shouldLoadMore()) {
            loadBulletins(true)
        }
    }

    /**
     * Wired as onRefresh; it loads with refresh left at false.
     */
    private fun reloadBulletins() {
        loadBulletins()
    }

    private fun emitItemAction(item: Bulletin) {
        eventSink(BulletinItemDetail(item))
    }

    /**
     * User owners open a profile and ixvario owners open that item's detail screen; any other
     * owner type sends nothing.
     */
    private fun emitOwnerClick(owner: Bulletin.Owner) {
        when (owner) {
            is Bulletin.UserOwner -> {
                eventSink(UserProfileScreen(owner.user))
            }
            is Bulletin.IxvarioOwner -> {
                eventSink(ItemDetailScreen(owner.ixvario))
            }
        }
    }

    /**
     * Wired as onLikesPressed; it sends LikeCommentListScreen with true as its second argument.
     */
    private fun emitItemOpen(item: Bulletin) {
        eventSink(LikeCommentListScreen(item, true))
    }

    /**
     * Wired as onCommentsPressed; the likes flag given by the base is passed through unchanged to
     * CommentsScreen.
     */
    private fun emitReactionChange(bulletinItem: Bulletin, likes: Boolean) {
        eventSink(CommentsScreen(bulletinItem, likes))
    }

    /**
     * With no selected section, the form opens with a null summary.
     */
    private fun emitSectionNavigation() {
        val item = selectedSection?.let { ItemSummary.fromItem(it) }
        eventSink(BulletinFormScreen(BulletinType.Bulletin, item))
    }

    /**
     * Until this runs, the base callbacks and sectionAction have no useful handlers. Each call
     * also starts one more collector.
     */
    fun setUpCallbacks() {
        onRefresh = ::reloadBulletins
        onLoadMore = ::refreshIfActive
        onBulletinClicked = ::emitItemAction
        onHeaderClicked = ::emitOwnerClick
        onLikesPressed = ::emitItemOpen
        onCommentsPressed = ::emitReactionChange
        sectionAction = ::emitSectionNavigation
        // These handler objects give the base plain function values that still reach this class's
        // private members.
        onDeleteBulletinItemClicked = DeleteClickHandler(this)
        onAuthorClicked = AuthorClickHandler(this)
        onReact = ReactionHandler(this)

        val events = EventBus2

        // The coroutine is tied to lifecycleOwner's lifecycle scope, so collection stops when that
        // lifecycle is destroyed. collectLatest cancels an unfinished merge when a newer event
        // arrives.
        lifecycleOwner.lifecycle.coroutineScope.launch {
            events.events.filterIsInstance<BulletinItemsUpdatedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                // Elements are matched by Bulletin id; anything that isn't a Bulletin is matched
                // by itself.
                items.mergeUpdatedElements(event.updatedItems) { (it as? Bulletin)?.id ?: it }
            }
        }
    }

    /**
     * Calls the base first, then stops both the request from bindReactionController and the
     * pending reaction.
     */
    override fun cancelRequest() {
        super.cancelRequest()
        reactionController?.cancel()
        reactionHandle?.cancel()
    }

    /**
     * A null reaction and the action are handed to ReactionRequest unchanged.
     */
    private fun react(item: Bulletin, reaction: ReactionType?, action: () -> Unit) {
        reactionHandle?.cancel()
        reactionHandle = ReactionRequest(item, reaction, action)
    }

    fun onItemUpdated(bulletinItem: Bulletin) {
        // Only bulletins owned by an ixvario item can mark this list stale. User-owned ones return
        // here, and a refresh is flagged only when the owner matches both the selected section's
        // type and this itemId.
        val selectedOwner = bulletinItem.owner as? Bulletin.IxvarioOwner ?: return
        if (selectedOwner.ixvario.type == selectedSection?.type && selectedOwner.ixvario.id == itemId) {
            isActive = true
        }
    }

    /**
     * Rebuilds items from bulletins minus every entry sharing the given id, so duplicates go too.
     * With no match, the list is rebuilt with the same entries.
     */
    fun removeItem(bulletinItem: Bulletin) {
        val remain = ArrayList<Bulletin>()
        bulletins.forEach {
            val include = it.id != bulletinItem.id
            if (include) {
                remain.add(it)
            }
        }
        items.clear()
        items.addAll(remain)
    }

    /**
     * Clearing the flag before loading means a second call does nothing until refreshIfStale or
     * onItemUpdated flags the list again. The load uses refresh = false.
     */
    fun reloadIfNeeded() {
        if (isActive) {
            isActive = false
            loadBulletins()
        }
    }

    /**
     * Stored as onDeleteBulletinItemClicked; invoking it opens the delete confirmation.
     */
    private class DeleteClickHandler(private val receiver: BulletinViewModel) : (Bulletin) -> Unit {
        fun deleteItem(p0: Bulletin) {
            receiver.onDeleteBulletinItemClicked(p0)
        }

        override fun invoke(p0: Bulletin) = deleteItem(p0)
    }

    /**
     * Stored as onAuthorClicked; invoking it sends the member's UserProfileScreen to eventSink.
     */
    private class AuthorClickHandler(private val receiver: BulletinViewModel) : (Member) -> Unit {
        fun authorClicked(p0: Member) {
            receiver.onAuthorClicked(p0)
        }

        override fun invoke(p0: Member) = authorClicked(p0)
    }

    /**
     * Stored as onReact; it forwards item, reaction and action, in that order, to react.
     */
    private class ReactionHandler(private val receiver: BulletinViewModel) :
        Function3<Bulletin, ReactionType?, () -> Unit, Unit> {
        fun reactWith(p0: Bulletin, p1: ReactionType?, p2: () -> Unit) {
            receiver.react(p0, p1, p2)
        }

        override fun invoke(p1: Bulletin, p2: ReactionType?, p3: () -> Unit) =
            reactWith(p1, p2, p3)
    }

    /**
     * Given to PagedListRequest2 as its parser; each call delegates to fromJSON on Bulletin's
     * companion object.
     */
    private class BulletinItemParser(private val receiver: Bulletin.Companion) :
        Function1<JSONObject, Bulletin> {
        fun parseItem(p0: JSONObject): Bulletin {
            return receiver.fromJSON(p0)
        }

        override fun invoke(p0: JSONObject) = parseItem(p0)
    }
}
