/*
 * Shows one page per bulletin category of a single bulletinType, each page backed by a
 * CategoryBulletin model that loads its items a page at a time. A BulletinRequest fetches the
 * category list, and applyCategories then reuses existing models by category id or creates new
 * ones wired to this screen's callbacks. A main-looper Handler refetches the categories one
 * interval after the last successful fetch. Event bus collectors keep models in sync: reaction and
 * category events mark models stale, which reloadPage turns into a page-1 reload when that page is
 * current, while deletion and item events rewrite item lists in place. Lifecycle callbacks start,
 * reschedule and cancel the timer and the outstanding requests.
 */
package app.bulletin2

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postDelayed
import app.ixvario.model.Member
import app.util.getStringResource
import app.data.request.BulletinItemRequest as BulletinDeletedEvent
import app.data.request.BulletinTypeAndItemRequest as BulletinReactionsUpdatedEvent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.coroutineScope
import app.screens.likes.LikeCommentListScreen
import app.member.UserProfileScreen
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.core.AlertDialog
import app.core.EventBus
import comments.CommentsScreen
import app.main.StringIds
import java.util.concurrent.TimeUnit
import app.core.EventBus2

class BulletinScreen(private val bulletinType: BulletinType) : DeferredActionScreen() {

    /**
     * Created lazily, once, on first use by createView or onCreate; categoryModels reads through
     * to its viewModels, so the reassignment in applyCategories changes what every other method
     * iterates.
     */
    private val bulletinItemState: BulletinItemScreenView by lazy {
        BulletinItemScreenView(this.context, this, bulletinType)
    }

    private val categoryModels: List<CategoryBulletin> get() = bulletinItemState.viewModels

    private var categoriesRequest: BulletinRequest? = null

    private var pendingReaction: ReactionRequest? = null
    private var deleteRequest: BulletinItemRequest? = null

    /**
     * Posting to the main looper means timed fetchCategories calls run on the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private var refreshIntervalMillis = TimeUnit.MINUTES.toMillis(1)
    /**
     * Starts at 0, so a scheduleRefresh before any successful fetch finds the interval long
     * overdue.
     */
    private var lastCategoriesFetchTime: Long = 0L
    /**
     * True until the first onResume, which returns early because onCreate has already fetched.
     */
    private var skipNextResume = true

    override fun createView(): BulletinItemScreenView = bulletinItemState

    override fun onCreate() {
        super.onCreate()

        // Each collector runs in the lifecycle scope; collectLatest cancels a handler still
        // running when a newer event of that type arrives, and ensureActive stops it early in that
        // case.
        lifecycle.coroutineScope.launch {
            EventBus.events.filterIsInstance<BulletinReactionsUpdatedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                updateCountAfterVisibility(event.bulletinItem)
            }
        }
        lifecycle.coroutineScope.launch {
            EventBus.events.filterIsInstance<BulletinDeletedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                removeDeletedItem(event.bulletinItem)
            }
        }
        lifecycle.coroutineScope.launch {
            EventBus.events.filterIsInstance<BulletinCategoriesUpdatedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                // Events for other bulletin types are ignored, since screens of different types
                // share one bus.
                if (event.bulletinType == bulletinType) {
                    applyCategories(event.updatedCategories)
                }
            }
        }
        lifecycle.coroutineScope.launch {
            EventBus.events.filterIsInstance<BulletinItemsUpdatedEvent>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                if (event.bulletinType == bulletinType) {
                    replaceItemsInAll(event.updatedItems)
                }
            }
        }

        // Set before the invoke below; if no models exist yet, reloadPage returns without loading
        // anything.
        bulletinItemState.onPageChanged = { position ->
            reloadPage(position)
        }
        bulletinItemState.onBackButtonClicked = {
            parentContainer?.pop()
        }
        // The back button is shown only when this screen was pushed on top of another in the
        // container.
        parentContainer?.let {
            if (!it.isAtRoot()) {
                bulletinItemState.showBackButton = true
            }
        }

        fetchCategories()
        bulletinItemState.onPageChanged.invoke(bulletinItemState.currentPage)

        bulletinItemState.onCreateClicked = {
            onCreateBulletinItem()
        }
    }

    override fun onResume() {
        super.onResume()

        // the first resume follows onCreate, which already fetched the categories
        if (skipNextResume) {
            skipNextResume = false
            return
        }

        refreshAllCategories()
        scheduleRefresh()
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refreshAllCategories()
        scheduleRefresh()
    }

    override fun onStop() {
        super.onStop()
        cancelRefresh()
    }

    override fun onPause() {
        super.onPause()
        cancelRefresh()
        // Drops alert references so no dialog is kept while the screen is paused.
        bulletinItemState.setAlertHandler(null)
        categoryModels.forEach { it.dialog = null }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelRefresh()
        // Cancels the categories request, any pending reaction and every model's item request.
        categoriesRequest?.cancel()
        pendingReaction?.cancel()
        categoryModels.forEach { it.request?.cancel() }
    }

    /**
     * Success posts a deletion event that removeDeletedItem handles; failure shows an alert whose
     * action reopens the delete confirmation.
     */
    private fun deleteBulletinItem(item: BulletinItem) {
        deleteRequest = BulletinItemRequest(
            bulletinType,
            item,
            onSuccess = { notifyItemDeleted(item) },
            onFailure = { showDeleteError(item) }
        )
    }

    private fun notifyItemDeleted(item: BulletinItem) {
        EventBus2.post(BulletinDeletedEvent(item))
    }

    private fun showDeleteError(item: BulletinItem) {
        bulletinItemState.setAlertHandler(AlertDialog.okDialog(getStringResource(context, StringIds.deleteFailedTitle), getStringResource(context, StringIds.deleteFailedText)) {
            onDeleteBulletinItemClicked(item)
        })
    }

    private fun onBulletinItemClicked(item: BulletinItem) {
        parentContainer?.push(BulletinItemDetail(item))
    }

    /**
     * Marks every model of the item's category stale, but refreshes only while the view is
     * attached; otherwise the flag waits for the next page change or resume.
     */
    private fun updateCountAfterVisibility(item: BulletinItem) {
        categoryModels.forEach { model ->
            if (model.category.id == item.category.id) {
                model.isStale = true
            }
        }
        if (bulletinItemState.isAttachedToWindow) {
            refreshAllCategories()
        }
    }

    /**
     * Rebuilds each model's items from its bulletins without the deleted id, in every category.
     */
    private fun removeDeletedItem(item: BulletinItem) {
        categoryModels.forEach { model ->
            val filteredItems = model.bulletins.filter { it.id != item.id }
            model.items.clear()
            model.items.addAll(filteredItems)
        }
    }

    private fun applyCategories(newCategories: List<BulletinCategory>) {
        // Read before the lists are replaced, then passed to setCurrentCategory so the view can go
        // back to the category it was showing.
        val currentCategory = bulletinItemState.categories.getOrNull(bulletinItemState.currentPage)
        val refreshedModels = newCategories.map { updated ->
            val existing = categoryModels.find { it.category.id == updated.id }
            if (existing != null) {
                existing.category = updated
                // A reused model with unread items that is not visible is marked stale, so it
                // reloads when it becomes the current page.
                if (updated.unread > 0 && !existing.isVisible) {
                    existing.isStale = true
                }
                existing
            } else {
                // New models route their callbacks to this screen; the screen is passed explicitly
                // to the refresh and load-more helpers.
                CategoryBulletin(bulletinType, updated).apply {
                    onBulletinClicked = { item -> onBulletinItemClicked(item) }
                    onHeaderClicked = { owner -> this@BulletinScreen.onHeaderClicked(owner) }
                    onAuthorClicked = { user -> this@BulletinScreen.onAuthorClicked(user) }
                    onDeleteBulletinItemClicked = { item -> this@BulletinScreen.onDeleteBulletinItemClicked(item) }
                    onCommentsPressed = { item, requestAddComment -> openMessages(item, requestAddComment) }
                    onLikesPressed = { item -> openLikes(item) }
                    onReact = { item, type, onComplete -> react(item, type, onComplete) }
                    onRefresh = { refreshStaleCategory(this@BulletinScreen, this) }
                    onLoadMore = { reloadCategory(this@BulletinScreen, this) }
                }
            }
        }
        bulletinItemState.viewModels = refreshedModels
        bulletinItemState.categories.clear()
        bulletinItemState.categories.addAll(newCategories)
        bulletinItemState.setCurrentCategory(currentCategory)
    }

    private fun onCreateBulletinItem() {
        parentContainer?.push(BulletinFormScreen(bulletinType))
    }

    /**
     * Cancelling first keeps at most one categories request in flight; the fetching flag stays
     * true until onCategoriesFetched or onCategoriesFailed clears it.
     */
    private fun fetchCategories() {
        categoriesRequest?.cancel()
        bulletinItemState.isFetchingCategories = true
        categoriesRequest = BulletinRequest(
            bulletinType,
            onSuccess = { total, categories -> onCategoriesFetched(categories, total) },
            onError = { message, type -> onCategoriesFailed(message, type) }
        )
    }

    private fun onCategoriesFetched(categories: List<BulletinCategory>, total: Int) {
        bulletinItemState.isFetchingCategories = false
        applyCategories(categories)
        // Stamped after a success only, so scheduleRefresh counts the next interval from here.
        lastCategoriesFetchTime = System.currentTimeMillis()
        scheduleRefresh()
        notifyCategoriesChanged()
    }

    private fun updateCategory(category: BulletinCategory) {
        // A category no longer in the list is ignored; otherwise the list entry is rebuilt with a
        // second argument of 0 and the matching model gets the same object.
        val index = bulletinItemState.categories.indexOfFirst { it.id == category.id }
        if (index >= 0) {
            bulletinItemState.categories[index] = BulletinCategory(category, 0)
            val model = categoryModels.find { it.category.id == category.id }
            model?.category = bulletinItemState.categories[index]
            notifyCategoriesChanged()
        }
    }

    private fun openMessages(item: BulletinItem, requestAddComment: Boolean) {
        parentContainer?.push(CommentsScreen(item, requestAddComment))
    }

    private fun openLikes(item: BulletinItem) {
        parentContainer?.push(LikeCommentListScreen(item, true))
    }

    private fun react(item: BulletinItem, type: ReactionType?, onComplete: () -> Unit) {
        pendingReaction = ReactionRequest(item, type, onComplete)
    }

    private fun onAuthorClicked(user: Member) {
        parentContainer?.push(UserProfileScreen(user))
    }

    private fun onHeaderClicked(owner: Bulletin.Owner) {
        OwnerNavigator.navigateToOwner(owner, parentContainer)
    }

    private fun replaceItemsInAll(newItems: List<BulletinItem>) {
        categoryModels.forEach { model -> replaceItems(model, newItems) }
    }

    private fun replaceItems(model: CategoryBulletin, newItems: List<BulletinItem>) {
        // The first entry in newItems with the same id but a different instance replaces the item;
        // items with no such entry are kept.
        val updated = model.bulletins.map { item ->
            newItems.find { candidate ->
                candidate.id == item.id && candidate !== item
            } ?: item
        }
        model.items.clear()
        model.items.addAll(updated)
    }

    private fun onDeleteBulletinItemClicked(item: BulletinItem) {
        val screenState = bulletinItemState
        val alert = AlertDialog()
        alert.title = getStringResource(context, StringIds.delete_bulletin_item_title)
        alert.text = context.resources.getString(StringIds.delete_bulletin_item_message)
        alert.icon = Icons.Filled.Delete
        alert.setConfirmButton(getStringResource(context, StringIds.delete)) {
            deleteBulletinItem(item)
        }
        alert.setCancelButton(getStringResource(context, StringIds.cancel))
        screenState.setAlertHandler(alert)
    }

    /**
     * Cancels the category's earlier request; a refresh always asks for page 1, otherwise the
     * model's pageNumber, filtered by category id and sorted by "-date".
     */
    private fun loadBulletins(category: CategoryBulletin, isRefresh: Boolean = false) {
        category.request?.cancel()
        category.isLoading = true
        val filter = mutableListOf<Pair<String, String>>()
        filter.add(Pair("filter[category]", category.category.id))
        filter.add(Pair("sort", "-date"))
        category.isRefreshing = isRefresh
        val page = if (isRefresh) 1 else category.pageNumber
        val jsonParser = Bulletin.Companion::parse
        val pagedRequest = PagedListRequest2<Bulletin>(
            page = page,
            path = bulletinType.urlPath,
            parameters = filter,
            parser = jsonParser,
            authenticated = true,
            onSuccess = { pageNumber, items ->
                category.onBulletinsLoaded(isRefresh, pageNumber, items)
                updateCategory(category.category)
            },
            onError = { _, _ ->
                category.onAfterRequestFailure(!isRefresh, context) {
                    // The retry repeats the same kind of load, refresh or next page.
                    loadBulletins(category, isRefresh)
                }
            }
        )
        category.request = pagedRequest
    }

    private fun retryCategories(dialog: AlertDialog) {
        fetchCategories()
    }

    private fun onCategoriesFailed(error: String, errorCode: Int?) {
        bulletinItemState.isFetchingCategories = false
        // With content on screen the failure stays silent and forces a full interval before the
        // retry; with nothing shown the user gets a retry dialog.
        if (bulletinItemState.viewModels.isNotEmpty()) {
            // some content exists, keep displaying it and retry after a full interval
            scheduleRefresh(true)
        } else {
            // nothing to display
            bulletinItemState.setAlertHandler(AlertDialog.retryCancelDialog {
                retryCategories(it)
            })
        }
    }

    private fun reloadCategory(screen: BulletinScreen, category: CategoryBulletin) {
        screen.loadBulletins(category)
    }

    private fun refreshStaleCategory(screen: BulletinScreen, category: CategoryBulletin) {
        screen.refreshCategoryIfNeeded(category)
    }

    private fun refreshCategoryIfNeeded(category: CategoryBulletin) {
        // Loads only when no request is ONGOING (a null request counts as idle) and the model
        // reports needsRefresh.
        val needsLoading = category.request?.state != NetworkRequest.RequestState.ONGOING && category.needsRefresh
        if (needsLoading) {
            // check if an alert is currently displayed
            if (category.dialog?.isVisible == true) {
                return
            }
            loadBulletins(category, true)
        }
    }

    private fun reloadPage(page: Int) {
        if (categoryModels.isEmpty()) {
            return
        }
        // An out-of-range page is ignored; isStale is cleared before loading, so a later call for
        // the same page does nothing until something marks it stale again.
        categoryModels.getOrNull(page)?.let { category ->
            if (category.isStale) {
                category.isStale = false
                loadBulletins(category, true)
            }
        }
    }

    private fun scheduleRefresh(force: Boolean = false) {
        // Cancelling first leaves at most one pending fetch on the handler.
        cancelRefresh()

        // Example with the 60000 ms interval: fetched 45000 ms ago gives timeLeft 15000, which is
        // posted; fetched 70000 ms ago gives -10000, so a non-forced call fetches now; force
        // always waits the full 60000.
        val delta = System.currentTimeMillis() - lastCategoriesFetchTime
        var timeLeft = refreshIntervalMillis - delta
        if (timeLeft <= 0L && !force) {
            fetchCategories()
            return
        }

        timeLeft = if (force) refreshIntervalMillis else timeLeft
        refreshHandler.postDelayed(timeLeft) {
            fetchCategories()
        }
    }

    private fun cancelRefresh() {
        refreshHandler.cancelCallbacks()
    }

    private fun notifyCategoriesChanged() {
        EventBus2.post(
            BulletinCategoriesUpdatedEvent(
                bulletinType,
                bulletinItemState.categories.toList()
            )
        )
    }

    /**
     * Each model is marked stale once it is ready; the invoke then reloads the current page if its
     * model is stale by then, and other pages reload when they are paged to.
     */
    private fun refreshAllCategories() {
        categoryModels.forEach { model ->
            model.doOnReady {
                markCategoryRead(model)
            }
        }
        bulletinItemState.onPageChanged.invoke(bulletinItemState.currentPage)
    }

    private fun markCategoryRead(category: CategoryBulletin) {
        category.isStale = true
    }
}
