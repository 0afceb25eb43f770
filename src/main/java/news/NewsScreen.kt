/*
 * Shows a paged news list and reacts to news events from elsewhere in the app. The view is built
 * lazily on first use of listView, and installInsetsListener wires its callbacks to navigation and
 * like requests. reload requests 20 items a page from the "news" path, and each non-empty page is
 * passed to the handlers registered in EventBus under NewsItem, including this screen's own merge
 * handler. Two EventBus2 collectors reload the list after a post and drop items by id. onDestroy
 * undoes the EventBus registration and cancels the stored like request.
 */
package news

import androidx.lifecycle.lifecycleScope
import app.tabs.TabScreen
import app.compose.extensions.navigateToQuaternaryScreen
import app.compose.extensions.navigateToSecondaryScreen
import app.compose.extensions.navigateToTertiaryScreen
import app.core.AppConfig
import app.core.AppPart
import app.core.EventBus
import app.core.EventBus2
import app.imageviewer.ImageViewerScreen
import app.main.StringIds
import app.newspost.NewsPostedEvent
import app.newspost.PostNewsScreen
import app.screens.Screen
import app.screens.likes.LikeCommentListScreen
import app.session.CurrentUserLoader
import app.util.getStringResource
import app.youtube.YoutubeScreen
import comments.CommentsScreen
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import news2.NewsItemHolder
import nl.fentevex.base.networking.requests.LikeCommentRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen
import org.json.JSONObject

open class NewsScreen : PagedListScreen<Any>() {

    private var likeRequest: NetworkRequest? = null

    /**
     * The view is created on the first access of listView, using this screen's context and the
     * screen itself.
     */
    private val adapterLazy = lazy { createAdapter() }

    override val listView: NewsScreenView
            by adapterLazy

    private fun createAdapter(): NewsScreenView {
        return NewsScreenView(context, this)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        val containerScreen = parentContainer


        // The back button shows only inside a container that is not at its root; search shows only
        // at the root of a TabScreen container.
        listView.showBackButton = containerScreen != null && !containerScreen.isAtRoot()
        listView.showSearchAction = containerScreen != null && containerScreen.isAtRoot() && containerScreen is TabScreen
        val user = CurrentUserLoader.getCurrentUser()
        val permissions = user?.permissions
        // A null user or null permissions hides the post button, as does any app part other than
        // MAIN.
        listView.showFloatingActionButton = permissions != null && permissions.isCanPostNews && AppPart.currentPart == AppPart.MAIN
        listView.onSearchActionClicked = { openSearch() }
        listView.onManagerActionClicked = { openManager() }
        listView.onNotificationsActionClicked = { openNotifications() }
        // The user setting newsPageTitle is used when present; a null value falls back to the
        // string resource.
        listView.title = AppConfig.currentUserSettings.getString { newsPageTitle } ?: getStringResource(context, StringIds.newsTitle)
        listView.onLikePressed = { item, callback -> changeLikeStatus(item, callback) }
        listView.onLikesPressed = { item -> openLikes(item) }
        listView.onCommentsPressed = { item, readOnly -> openMessages(item, readOnly) }
        listView.onShowImageScreen = { item, url -> showImageScreen(item, url) }
        listView.onShowYoutubeScreen = { code -> showYoutubeScreen(code) }
        listView.onShowPostNewsScreen = { showPostNewsScreen() }

        // register for news items updated elsewhere; removed again in onDestroy
        val observers = EventBus.listeners
        val observerList = EventBus.listeners[NewsItem::class] ?: ArrayList()
        // The bound function reference is cast to the map's handler type; onDestroy removes it by
        // building the same reference again.
        observerList.add(::onNewsItemsUpdated as (List<*>) -> Unit)
        observers[NewsItem::class] = observerList

        lifecycleScope.launch {
            EventBus2.events.filterIsInstance<NewsPostedEvent>().collectLatest {
                // collectLatest cancels the previous block when a new event arrives, so a
                // cancelled block stops here.
                currentCoroutineContext().ensureActive()
                if (listView.isAttachedToWindow) {
                    reload(true)
                } else {
                    // A detached view does not reload now; the pending flag is set instead.
                    reloadPending = true
                }
            }
        }

        lifecycleScope.launch {
            EventBus2.events.filterIsInstance<NewsItemHolder>().collectLatest { holder ->
                currentCoroutineContext().ensureActive()
                // Removes every listed item whose id matches the holder's news item.
                listView.items.removeIf { it.id == holder.newsItem.id }
            }
        }
    }

    override fun onDestroy() {
        val observers = EventBus.listeners
        val observerList = EventBus.listeners[NewsItem::class] ?: ArrayList()
        observerList.remove(::onNewsItemsUpdated as (List<*>) -> Unit)
        observers[NewsItem::class] = observerList
        likeRequest?.cancel()
    }

    override fun reload(fromStart: Boolean) {
        super.reload(fromStart)
        // The page number is read after super.reload has run, so the request uses the state it
        // leaves behind.
        request = (
            PagedListRequest2(
                pageSize = 20,
                page = page,
                path = "news",
                parser = ::parseNewsItem,
                onSuccess = { pageNumber, items -> onNewsLoaded(fromStart, pageNumber, items) },
                onError = { error, retryDelay -> onNewsFailed(fromStart, error, retryDelay) },
            )
        )
    }

    /**
     * Every clicked item is cast to NewsItem.
     */
    override fun onItemClicked(item: Any) {
        openNewsItem(item as NewsItem)
    }

    private fun changeLikeStatus(item: NewsItem, callback: () -> Unit) {
        // Only the latest like request is kept here, for onDestroy to cancel. The callback runs on
        // both success and failure.
        likeRequest = LikeCommentRequest(
            likeCommentItem = item,
            onSuccess = callback,
            onFailure = callback
        )
    }

    private fun parseNewsItem(jsonObject: JSONObject): NewsItem {
        return NewsItem(jsonObject)
    }

    private fun onNewsLoaded(fromStart: Boolean, pageNumber: Int, items: List<NewsItem>) {
        onItemsLoaded(fromStart, items)
        // Empty pages are not broadcast.
        if (items.isNotEmpty()) {
            // pass the loaded items to every registered news item observer
            EventBus.listeners[NewsItem::class]?.forEach { it(items) }
        }
        if (fromStart) {
            // A load from the start scrolls the list back to the first item.
            listView.scrollToIndex = 0
        }
    }

    private fun onNewsFailed(fromStart: Boolean, error: String, delay: Int?) {
        // The error text and retry delay are not used; only fromStart is passed to the retry
        // alert.
        showRetryAlert(fromStart)
    }

    protected open fun openNewsItem(item: NewsItem) {
        parentContainer?.push(NewsDetailScreen(item))
    }

    private fun onNewsItemsUpdated(items: List<NewsItem>) {
        // With listed ids [1, 2, 3] and a new object with id 2 among the incoming items, the
        // result is [1, new 2, 3]. Incoming ids that are not listed are not added. The !== check
        // skips the same instance, so items this screen just added and broadcast stay as they are.
        val merged = listView.items.map { item ->
            items.firstOrNull { it.id == item.id && it !== item } ?: item
        }
        // Clearing and refilling replaces the contents of the same list object.
        listView.items.clear()
        listView.items.addAll(merged)
    }

    private fun openSearch() {
        navigateToTertiaryScreen()
    }

    private fun openMessages(item: NewsItem, readOnly: Boolean) {
        parentContainer?.push(CommentsScreen(item, readOnly))
    }

    private fun openLikes(item: NewsItem) {
        parentContainer?.push(LikeCommentListScreen(item, false))
    }

    private fun showImageScreen(item: NewsItem, url: String) {
        parentContainer?.let { container ->
            val urls = item.images.map { it.url }
            container.push(ImageViewerScreen(urls, url))
        }
    }

    private fun showYoutubeScreen(youtubeCode: String?) {
        // A null code does nothing.
        if (youtubeCode != null) {
            val screen: Screen? = parentContainer
            // The YouTube screen is pushed onto the container found from the parent container, not
            // onto the parent itself.
            screen?.findContainer()?.push(YoutubeScreen(youtubeCode))
        }
    }

    private fun openManager() {
        navigateToQuaternaryScreen()
    }

    private fun openNotifications() {
        navigateToSecondaryScreen()
    }

    private fun showPostNewsScreen() {
        parentContainer?.push(PostNewsScreen())
    }
}
