/*
 * Shows one news item, either passed in or fetched by id, and connects the view's callbacks to
 * refresh, reactions, comments, likes, video playback and deletion. installInsetsListener is the
 * setup point: it assigns the callbacks, registers onItemUpdated under NewsItem on EventBus, then
 * binds or fetches the item. Loaded items reach the view only through that listener. Each network
 * request is kept in a field so that onDestroy can cancel it. Errors and the delete confirmation
 * appear as alert dialogs assigned to viewHolder.alertHandler.
 */
package news

import comments.CommentsScreen
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.screens.likes.LikeCommentListScreen
import news2.NewsItemRequest as DeleteNewsItemRequest
import news2.NewsItemHolder as NewsItemDeletedEvent
import nl.fentevex.base.networking.requests.LikeCommentRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreenView
import app.bulletin2.ReactionCounts
import app.bulletin2.ReactionType
import app.main.StringIds
import app.ui.compose.ZMButtonDefaults
import util.getStringResource
import app.youtube.YoutubeScreen

class NewsDetailScreen(private val itemId: String) : DeferredActionScreen() {

    /**
     * Null until the secondary constructor or a successful load sets it; each action that needs
     * the item does nothing while it is null.
     */
    private var newsItem: NewsItem? = null
    private var loadRequest: NetworkRequest? = null
    private var refreshRequest: NewsItemRequest? = null
    private var actionRequest: DeleteNewsItemRequest? = null

    constructor(newsItem: NewsItem) : this(newsItem.id) {
        this.newsItem = newsItem
    }

    /**
     * One view instance, built on first access, is returned by createView and updated by every
     * bind and callback.
     */
    private val viewHolder by lazy { NewsDetailView(context, this) }

    override fun createView(): TextPageScreenView {
        return viewHolder
    }

    private fun playYoutube() {
        newsItem?.youtubeCode?.let { findContainer()?.push(YoutubeScreen(it)) }
    }

    /**
     * The reaction value is not passed to the request, which only gets the item; reactionCallback
     * runs whether the request succeeds or fails.
     */
    private fun reactWith(reaction: ReactionType?, reactionCallback: () -> Unit) {
        val item = newsItem
        if (item != null) {
            loadRequest =
                LikeCommentRequest(
                    likeCommentItem = item,
                    onSuccess = reactionCallback,
                    onFailure = reactionCallback)
        }
    }

    private fun openComments(open: Boolean) {
        val item = newsItem
        if (item != null) {
            findContainer()?.push(CommentsScreen(item, open))
        }
    }

    private fun openLikes() {
        newsItem?.let {
            findContainer()?.push(LikeCommentListScreen(it, false))
        }
    }

    /**
     * Copies each displayed field into the view; the like count fills only the like slot of
     * ReactionCounts, and the liked flag becomes a reaction through fromFlag.
     */
    private fun bindItem() {
        val item = newsItem ?: return

        viewHolder.imageUrls = item.images.map { it.url }
        viewHolder.youtubeUrl = item.youtubeCode
        viewHolder.title = item.title
        viewHolder.subtitle = item.displayDate
        viewHolder.showTitleHeaderLine = true
        viewHolder.reactionCounts = ReactionCounts(like = item.likeCount)
        viewHolder.reaction = ReactionType.fromFlag(item.isLiked)
        viewHolder.commentCount = item.commentCount
        viewHolder.setHtmlText(item.text)
    }

    /**
     * Cancels the previous fetch before replacing it, and turns on the refresh indicator, which
     * onItemLoaded or showLoadError turns off.
     */
    private fun getNewsItem() {
        refreshRequest?.cancel()
        viewHolder.isRefreshing = true
        refreshRequest =
            NewsItemRequest(
                itemId = itemId,
                onSuccess = {
                    onItemLoaded(it)
                },
                onFailure = {
                    showLoadError()
                })
    }

    /**
     * Does not bind directly: it notifies every NewsItem listener on EventBus, this screen's
     * onItemUpdated among them, and that listener finds the item by id and binds it.
     */
    private fun onItemLoaded(item: NewsItem) {
        viewHolder.isRefreshing = false
        newsItem = item
        EventBus.listeners[NewsItem::class]?.forEach { listener ->
            (listener as (List<NewsItem>) -> Unit).invoke(listOf(item))
        }
    }

    /**
     * Retry runs getNewsItem again; cancel only dismisses the dialog.
     */
    private fun showLoadError() {
        viewHolder.isRefreshing = false
        val alert =
            AlertDialog().apply {
                title = (getStringResource(context, StringIds.errorTitle))
                text = (getStringResource(context, StringIds.errorMessage))
                setConfirmButton(getStringResource(context, StringIds.retry)) { retryRefresh() }
                setCancelButton(getStringResource(context, StringIds.cancel))
            }
        viewHolder.alertHandler = alert
    }

    private fun retryRefresh() {
        getNewsItem()
    }

    /**
     * Only the confirm button starts deleteItem; cancel dismisses through the dialog's own
     * dismissAction.
     */
    private fun onDeleteClicked() {
        val alert =
            AlertDialog().apply {
                title = (getStringResource(context, StringIds.deleteNewsTitle))
                text = (getStringResource(context, StringIds.deleteNewsMessage))
                setConfirmButton(getStringResource(context, StringIds.delete)) { retryDelete() }
                buttonColors = { ZMButtonDefaults.destructiveButtonColors() }
                setCancelButton(getStringResource(context, StringIds.cancel)) { invokeAlertAction(this) }
            }
        viewHolder.alertHandler = alert
    }

    private fun retryDelete() {
        deleteItem()
    }

    private fun invokeAlertAction(alert: AlertDialog) {
        alert.dismissAction.invoke()
    }

    /**
     * Shows the overlay spinner and cancels any pending delete before issuing a new one; both
     * onItemDeleted and showDeleteError turn the spinner off.
     */
    private fun deleteItem() {
        val item = newsItem
        if (item != null) {
            viewHolder.isLoadingInOverlay = true
            actionRequest?.cancel()
            actionRequest =
                DeleteNewsItemRequest(
                    item,
                    { onItemDeleted(item) },
                    { showDeleteError() })
        }
    }

    /**
     * Posts the deleted item on EventBus2, then pops this screen from its parent container.
     */
    private fun onItemDeleted(item: NewsItem) {
        viewHolder.isLoadingInOverlay = false
        EventBus2.post(NewsItemDeletedEvent(item))
        parentContainer?.pop()
    }

    private fun showDeleteError() {
        viewHolder.isLoadingInOverlay = false
        val alert =
            AlertDialog().apply {
                title = (getStringResource(context, StringIds.errorTitle))
                text = (getStringResource(context, StringIds.errorMessage))
                setConfirmButton(getStringResource(context, StringIds.retry)) { retryDelete() }
                setCancelButton(getStringResource(context, StringIds.cancel))
            }
        viewHolder.alertHandler = alert
    }

    /**
     * Search for the item in the given [itemList] and update display
     * if it is found.
     */
    private fun onItemUpdated(itemList: List<NewsItem>) {
        // Example: if the list holds items with ids a and b and this screen shows b, then b
        // replaces newsItem and is bound again; if no id matches, nothing changes.
        itemList.firstOrNull { it.id == newsItem?.id }?.let {
            newsItem = it
            bindItem()
        }
    }

    private fun goBack() {
        parentContainer?.pop()
    }

    /**
     * The order matters: callbacks are assigned and the listener is registered before any fetch
     * starts, so a loaded item always reaches onItemUpdated and gets bound.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()

        // Hook buttons and input-fields.
        viewHolder.onBackButtonClicked = {
            goBack()
        }
        viewHolder.onRefreshPulled = {
            getNewsItem()
        }
        viewHolder.onYoutubePlayClicked = {
            playYoutube()
        }
        viewHolder.onReact = { reaction, reactionCallback ->
            reactWith(reaction, reactionCallback)
        }
        viewHolder.onLikesPressed = {
            openLikes()
        }
        viewHolder.onCommentsPressed = { open ->
            openComments(open)
        }
        viewHolder.onDeleteButtonClicked = {
            onDeleteClicked()
        }

        // Listen for changes to the news-item.
        EventBus.listeners
            .getOrPut(NewsItem::class) { mutableListOf() }
            .add(::onItemUpdated as (List<Any>) -> Unit)

        // Load the item.
        if (newsItem == null) {
            getNewsItem()
        } else {
            bindItem()
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears any alert that is showing when the screen pauses.
        viewHolder.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes the listener added in installInsetsListener, then cancels every request field
        // that has been set.
        EventBus.listeners
            .getOrPut(NewsItem::class) { mutableListOf() }
            .remove(::onItemUpdated as (List<Any>) -> Unit)

        refreshRequest?.cancel()
        loadRequest?.cancel()
        actionRequest?.cancel()
    }
}
