package ixvario.detail.information

import android.content.Context
import ixvario.screen.IxvarioItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.almanac.AlmanacScreen
import app.ixvario.houses.HouseMapItemScreen
import app.compose.extensions.capitalizeFirst
import app.config.ItemType
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus
import app.main.StringIds
import app.member.UserProfileScreen
import app.range.PageRange
import app.screens.Screen
import app.ui.compose.LazyListViewModel
import app.user.UserSummary
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Holds the screen state for one item's member list. It loads the item's details, then pages
 * through its members, optionally limited to a year range.
 */
class MembersViewModel(private val itemId: String, private val itemType: ItemType) {

    var memberLoader = LazyListViewModel()
        private set

    var stale = false
    private var lastLoadTime = 0L

    var selectedItem: IxvarioItem? by mutableStateOf(null)
    private var filterRequest: PagedListRequest2? = null
    private var loadRequest: ItemDetailRequest? = null
    var refreshing by mutableStateOf(false)
    var scrollFraction by mutableStateOf(0f)
    var timestamp by mutableStateOf(IntSize(0, 0))
    var errorDialog: AlertDialog? by mutableStateOf(null)
    var loading by mutableStateOf(false)
    var syncing by mutableStateOf(false)
    var yearRange: PageRange? by mutableStateOf(null)
    var pendingYearRange: PageRange? by mutableStateOf(null)
    var filtering by mutableStateOf(false)
    val sortOrder = mutableStateOf(IntSize(0, 0))
    val pageIndex = mutableStateOf(0.dp)
    var publicItem by mutableStateOf(false)
    val signedIn by mutableStateOf(AppConfig.instance.isSignedIn())
    private var contextRef: WeakReference<Context>? = null
    var busy by mutableStateOf(false)
    var memberListTitle by mutableStateOf("")
    var description: String? by mutableStateOf(null)
    var subtitle by mutableStateOf("")
    var searchQuery by mutableStateOf("")
    var filterOptions = mutableStateListOf<PageRange>()
        private set
    var moreAvailable by mutableStateOf(false)
    val selectedMembers = mutableStateListOf<String>()

    var onBackClick: () -> Unit = {}
        private set
    var onOpenProfile: () -> Unit = {}
        private set
    var onUserSummary: (UserSummary) -> Unit = {}
        private set
    var onSelectItem: () -> Unit = {}
        private set
    var onRetry: () -> Unit = {}
        private set
    var onReset: () -> Unit = {}
        private set
    var onLoadingChanged: (Boolean) -> Unit = {}
        private set
    var onClose: () -> Unit = {}
    var onAction: (Screen) -> Unit = {}
    var onItemSelected: (IxvarioItem) -> Unit = {}

    fun dispose(){
        // A bound reference to the same function on the same instance compares equal to the one
        // added in initialize, so this removes that listener.
        EventBus.listeners.getOrPut(IxvarioItem::class) { mutableListOf() }.remove(::onItemUpdated)
        memberLoader.request?.cancel()
        loadRequest?.cancel()
        cancelFilterRequest()
    }

    // Marks the data stale when the last load is older than 30 minutes
    fun markStaleIfExpired() {
        // lastLoadTime starts at 0, so before the first successful load the difference is always
        // over the limit and the data counts as stale.
        if (System.currentTimeMillis() - lastLoadTime > 1_800_000) stale = true
    }

    fun refreshIfStale() {
        if (stale) {
            // Cleared before loading so a second call made while the load is running does not
            // start another one.
            stale = false

            loadItemDetails()
        }
    }

    fun dismissDialogs() {
        memberLoader.dialog = null
        errorDialog = null
    }

    fun initialize() {
        onBackClick = ::retryLoadItemDetails
        onLoadingChanged = ::refreshOrCancel
        onRetry = ::reloadWithYearRange
        onReset = ::resetFilters
        memberLoader.onDismiss = ::resumeLoadingIfNeeded
        onUserSummary = ::notifyUserSummary
        selectedItem?.let { this.selectedItem = it }
        onSelectItem = ::notifyItemOpened
        onOpenProfile = ::openItemNavigation
        // Without an item, members are loaded later from onItemLoaded. With an item, its fields
        // are applied and the first member page is requested at once.
        if (selectedItem == null) loadItemDetails() else {
            applyItem(selectedItem)

            loadMembers(false)
        }
        EventBus.listeners.getOrPut(IxvarioItem::class) { mutableListOf() }.add(::onItemUpdated)
    }

    private fun cancelFilterRequest() {
        busy = false
        filterRequest?.cancel()
    }

    private fun onItemUpdated(items: List<IxvarioItem>) {
        // Updates for other items are ignored. Only the entry whose id matches the selected item
        // is applied.
        val updatedItem = items.firstOrNull { it.id == selectedItem?.id }

        updatedItem?.let {
            this.selectedItem = it
            onItemSelected(it)
            applyItem(it)
        }
    }

    private fun loadFilterOptions() {
        busy = true

        // Only the latest filter request is kept, so an older response cannot overwrite newer
        // options.
        filterRequest?.cancel()

        val path = "${selectedItem?.type?.baseUrl}/${selectedItem?.id}/memberFilterOptions"

        filterRequest = PagedListRequest2(
            page = -1,
            path = path,
            parser = ::parseYearRange,
            authenticated = true,
            onSuccess = ::applyFilterOptions,
            onError = ::showFilterError
        )
    }

    private fun parseYearRange(json: JSONObject): PageRange {
        return PageRange(json)
    }

    private fun retryLoadItemDetails() {
        loadItemDetails()
    }

    /**
     * Replaces the options as a whole. The page number is not used.
     */
    private fun applyFilterOptions(page: Int, result: List<PageRange>) {
        busy = false
        filterOptions.clear()
        filterOptions.addAll(result)
    }

    private fun refreshOrCancel(show: Boolean) {
        // Hiding the filter cancels its request and clears busy, so no spinner is left behind.
        if (show) loadFilterOptions() else cancelFilterRequest()
    }

    private fun showFilterError(message: String, statusCode: Int?) {
        busy = false
        errorDialog = AlertDialog().apply {
            // If the context has been released, each dialog string falls back to empty.
            text = contextRef?.get()?.let { getStringResource(it, StringIds.errorMessage) }.orEmpty()
            title = contextRef?.get()?.let { getStringResource(it, StringIds.errorTitle) }.orEmpty()

            setConfirmButton(contextRef?.get()?.let { getStringResource(it, StringIds.retry) }.orEmpty()) {
                retryFilterOptions()
            }

            setCancelButton(contextRef?.get()?.let { getStringResource(it, StringIds.cancel) }.orEmpty()) {
                dismissError()
            }
        }
    }

    private fun reloadWithYearRange() {
        // Keeps a copy of the current range so resetFilters can put it back.
        pendingYearRange = yearRange
        syncing = true
    }

    private fun retryFilterOptions() {
        loadFilterOptions()
    }

    private fun resetFilters() {
        // Restores the saved range and reloads from the first page.
        yearRange = pendingYearRange

        syncing = false

        loadMembers(false)
    }

    private fun dismissError() {
        syncing = false
    }

    private fun resumeLoadingIfNeeded() {
        // A reload starts only when no member request is running, the loader is refreshing and no
        // retry dialog is showing. This stops a dismiss from starting a duplicate request.
        if (memberLoader.request?.state != NetworkRequest.RequestState.ONGOING && memberLoader.isRefreshing) {
            if (memberLoader.dialog?.visible != true) {
                loadMembers(true)
            }
        }
    }

    private fun notifyUserSummary(userSummary: UserSummary) {
        onAction(UserProfileScreen(userSummary))
    }

    private fun notifyItemOpened() {
        selectedItem?.let { onAction(AlmanacScreen(it)) }
    }

    private fun loadItemDetails() {
        loadRequest?.cancel()

        loading = true

        // Any earlier detail request is cancelled first, so only the newest one reports back.
        loadRequest = ItemDetailRequest(itemType, itemId, ::onItemLoaded, ::showLoadError)
    }

    private fun openItemNavigation() {
        selectedItem?.type?.let { type ->
            onAction(
                HouseMapItemScreen(
                    itemType = type,
                    title = capitalizeFirst(type.name),
                    selectedItem = selectedItem
                )
            )
        }
    }

    private fun onItemLoaded(loadedItem: IxvarioItem) {
        // Set only on success, so a failed load leaves the 30-minute staleness check unchanged.
        lastLoadTime = System.currentTimeMillis()

        loading = false

        onItemSelected(loadedItem)

        applyItem(loadedItem)

        loadMembers(false)
    }

    private fun showLoadError(message: String, statusCode: Int?) {
        loading = false

        errorDialog = AlertDialog().apply {
            text = contextRef?.get()?.let { getStringResource(it, StringIds.errorMessage) }.orEmpty()
            title = contextRef?.get()?.let { getStringResource(it, StringIds.errorTitle) }.orEmpty()

            setConfirmButton(contextRef?.get()?.let { getStringResource(it, StringIds.retry) }.orEmpty()) {
                retryLoadItem()
            }

            setCancelButton(contextRef?.get()?.let { getStringResource(it, StringIds.cancel) }.orEmpty()) {
                invokeOnClose()
            }
        }
    }

    private fun retryLoadItem() {
        loadItemDetails()
    }

    private fun invokeOnClose() {
        onClose()
    }

    private fun loadMembers(loadMore: Boolean) {
        // Only a first-page load sets the loading flag. Next-page loads leave it as it is.
        if (!loadMore) {
            loading = true
        }

        memberLoader.request?.cancel()

        // pageNumber is read after resetPaging, so the request uses the page it prepares.
        memberLoader.resetPaging(loadMore)

        val basePath = selectedItem?.type?.baseUrl

        val path = "$basePath/${selectedItem?.id}/members"
        // No range sends no parameters. A range of 1990 to 2000 sends startYear=1990 and
        // endYear=2000.
        val parameters = yearRange?.let { range ->
            listOf("startYear" to range.start.toString(), "endYear" to range.end.toString())
        }

        memberLoader.request = PagedListRequest2(page = memberLoader.pageNumber, path = path, parameters = parameters, parser = this::parseUserSummary, authenticated = true, onSuccess = {page, items -> addMembersPage(loadMore, page, items)}, onError = {message, statusCode -> showMembersError(loadMore, message, statusCode)})
    }

    private fun parseUserSummary(json: JSONObject): UserSummary {
        return UserSummary(json)
    }

    private fun addMembersPage(loadNextPage: Boolean, nextPage: Int, result: List<UserSummary>) {

        memberLoader.onItemsLoaded(loadNextPage, nextPage, result)

        loading = false
    }

    private fun applyItem(item: IxvarioItem?) {
        // A null item leaves every field unchanged.
        item?.let {
            selectedItem = it
            memberListTitle = it.title
            description = it.description
            subtitle = it.subtitle
            selectedMembers.clear()
            selectedMembers.addAll(it.labels)
            // True exactly when the item has at least one label.
            moreAvailable = it.labels.isNotEmpty()
            searchQuery = it.summary
            publicItem = it.hasChildren
        }
    }

    private fun showMembersError(loadMore: Boolean, message: String, statusCode: Int?) {
        // The retry dialog needs a live context and is skipped without one. Loading is cleared
        // either way.
        contextRef?.get()?.let {
            memberLoader.showRetryDialog(loadMore, it) { retryMembers(loadMore) }
        }

        loading = false
    }

    private fun retryMembers(loadNextPage: Boolean) {
        loadMembers(loadNextPage)
    }
}
