/*
 * Shows one bulletin item in detail and handles refresh, reactions, deletion and navigation to the
 * owner, author, likes and comments. The screen either starts with a Bulletin passed in or fetches
 * one by type and id. Loaded items are not bound directly: they are posted as a
 * BulletinItemsUpdatedEvent, and a collector launched in installInsetsListener rebinds when an
 * event matches this type and id. Each network request is kept in a field so onDestroy can cancel
 * it. Dialogs are shown by assigning them to the view's alertHandler.
 */
package app.bulletin2

import androidx.lifecycle.coroutineScope
import app.ixvario.model.Member
import app.main.StringIds
import app.core.AlertDialog
import app.core.EventBus2
import app.data.request.BulletinItemRequest as BulletinItemDeletedEvent
import app.member.UserProfileScreen
import util.getStringResource
import app.ui.compose.ZMButtonDefaults
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.screens.likes.LikeCommentListScreen
import comments.CommentsScreen
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

class BulletinItemDetail constructor (private val bulletinType: BulletinType,
                                      private val itemId: String
) : DeferredActionScreen()
{
	override val view: BulletinItemDetailView by lazy { BulletinItemDetailView(context, this) }
	/**
	 * Null until the secondary constructor sets it or a fetch loads it; actions that need it
	 * return early while it is null.
	 */
	private var item: Bulletin? = null

	/**
	 * These hold the latest request of each kind; a newer request replaces the reference, and
	 * onDestroy cancels whatever is still held.
	 */
	private var loadRequest: BulletinItemFetchRequest? = null
	private var reactionRequest: NetworkRequest? = null
	private var deleteRequest: BulletinItemRequest? = null

	constructor(item: Bulletin) : this(item.bulletinType, item.id)
	{
		this.item = item
	}

	override fun installInsetsListener()
	{
		super.installInsetsListener()
		view.onBackButtonClicked = { goBackFromDetail() }
		view.onRefreshPulled = { getBulletinItem() }
		view.onHeaderClicked = { owner -> navigateToOwner(owner) }
		view.onReact = { type, callback -> react(type, callback) }
		view.onLikesPressed = { openLikes() }
		view.onCommentsPressed = { openComments(it) }

		// Keep the shown item in sync with updates posted for this bulletin type.
		lifecycle.coroutineScope.launch {
			// collectLatest cancels handling of an older event when a newer one arrives; events
			// for another bulletin type or another id are ignored.
			EventBus2.events().filterIsInstance<BulletinItemsUpdatedEvent>().collectLatest { event ->
				currentCoroutineContext().ensureActive()
				if (event.bulletinType == bulletinType) {
					event.updatedItems.firstOrNull { it.id == itemId }?.let {
						item = it
						bindItem()
					}
				}
			}
		}

		// An item passed to the constructor is shown at once; otherwise it is fetched, and it is
		// bound when the fetch's event comes back through the collector above.
		if (item == null) getBulletinItem() else bindItem()
	}

	override fun onPause()
	{
		super.onPause()
		view.alertHandler = null
	}

	override fun createView(): BulletinItemDetailView = view

	override fun onDestroy()
	{
		super.onDestroy()
		loadRequest?.cancel()
		deleteRequest?.cancel()
		reactionRequest?.cancel()
	}

	/**
	 * On success this posts a deletion event and leaves the screen. On failure it shows a dialog
	 * whose retry button calls back here, so retries repeat until one succeeds or the user
	 * cancels.
	 */
	private fun deleteAndRetry(item: Bulletin)
	{
		deleteRequest = BulletinItemRequest(bulletinType, item, {
			EventBus2.post(BulletinItemDeletedEvent(item))
			parentContainer?.pop()
		}, {
			showDeleteFailedDialog(item)
		})
	}

	private fun showDeleteFailedDialog(item: Bulletin)
	{
		val popupHandler = view
		val dialog = AlertDialog()
		dialog.title = context.getStringResource(StringIds.deleteFailedTitle)
		dialog.text = context.getStringResource(StringIds.deleteFailedMessage)
		dialog.setConfirmButton(context.getStringResource(StringIds.retry)) { retryDelete(item) }
		dialog.setCancelButton(context.getStringResource(StringIds.cancel))
		popupHandler.alertHandler = dialog
	}

	private fun retryDelete(item: Bulletin)
	{
		deleteAndRetry(item)
	}

	/**
	 * Does nothing, and never calls callback, while no item is loaded.
	 */
	private fun react(type: ReactionType?, callback: () -> Unit)
	{
		item?.let { item -> reactionRequest = ReactionRequest(item, type, callback) }
	}

	private fun goBackFromDetail()
	{
		parentContainer?.pop()
	}

	private fun navigateToOwner(owner: Bulletin.Owner)
	{
		OwnerNavigator.navigateToOwner(owner, parentContainer)
	}

	private fun onAuthorClicked(user: Member)
	{
		parentContainer?.push(UserProfileScreen(user))
	}

	fun onDeleteBulletinItemClicked()
	{
		val item = this.item ?: return
		val popupHandler = view
		val dialog = AlertDialog()
		dialog.title = context.getStringResource(StringIds.deleteItemTitle)
		dialog.text = context.resources.getString(StringIds.deleteItemMessage)
		dialog.buttonColors = { ZMButtonDefaults.destructiveButtonColors() }

		dialog.setConfirmButton(context.getStringResource(StringIds.delete)) {
			deleteAndRetry(item)
		}

		dialog.setCancelButton(context.getStringResource(StringIds.cancel))
		popupHandler.alertHandler = dialog
	}

	private fun openComments(hasMentions: Boolean)
	{
		val item = this.item ?: return
		parentContainer?.push(CommentsScreen(item, hasMentions))
	}

	private fun openLikes()
	{
		val item = this.item ?: return
		parentContainer?.push(LikeCommentListScreen(item, true))
	}

	private fun getBulletinItem()
	{
		// Cancelling the earlier load means a repeated pull replaces the pending fetch instead of
		// running beside it.
		loadRequest?.cancel()
		view.isRefreshing = true
		loadRequest = BulletinItemFetchRequest(bulletinType, itemId, ::onItemLoaded, ::onLoadFailed)
	}

	private fun onItemLoaded(item: Bulletin)
	{
		view.isRefreshing = false
		this.item = item
		// Binding happens through the collector in installInsetsListener, which receives this
		// event for the same type and id.
		EventBus2.post(BulletinItemsUpdatedEvent(bulletinType, listOf(item)))
	}

	private fun onLoadFailed()
	{
		view.isRefreshing = false
		val popupHandler = view
		// Retry runs getBulletinItem again, which turns the refresh indicator back on.
		popupHandler.alertHandler = AlertDialog.retryCancelDialog(onRetryClicked = { onRetry() })
	}

	private fun onRetry()
	{
		getBulletinItem()
	}

	private fun bindItem()
	{
		val item = this.item ?: return
		view.item = item
		view.title = item.title
		view.useReactions = true
		view.reactionCounts = item.reactionCounts
		view.reaction = item.reaction
		view.commentCount = item.commentCount
		view.plainText = item.text
		view.imageUrls = item.media.map { it.url }
		// The delete and author handlers are set here, so they are only wired once an item has
		// been bound.
		view.onDeleteClicked = { onDeleteBulletinItemClicked() }
		view.onAuthorClicked = { user -> onAuthorClicked(user) }
	}
}
