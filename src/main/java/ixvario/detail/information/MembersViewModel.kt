/*
 * Loads one item's details and then pages through that item's members, optionally narrowed by a
 * start and end year picked in a filter sheet. initialize binds the callback properties to private
 * handlers, and until it runs those callbacks do nothing. It then starts a detail load, or, when
 * selectedItem is already set, goes straight to the members, and it subscribes to item updates on
 * EventBus. The detail path runs loadItemDetails, onItemLoaded, applyItem and then loadMembers,
 * which stores its paged request on membersState. The mutableStateOf fields are Compose state, and
 * dispose must follow initialize to unregister and cancel every request.
 */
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
import app.ixvario.model.Member
import app.core.AppContextProvider
import app.session.UserSession
import app.util.getStringResource
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * itemId and itemType feed only the detail request, while the member and filter paths are built
 * from selectedItem.
 */
class MembersViewModel(private val itemId: String, private val itemType: ItemType) {

    var membersState = LazyListViewModel()
        private set

    /**
     * Set by markStaleIfExpired and cleared by refreshIfStale.
     */
    var stale = false
    /**
     * Stays 0 until the first successful detail load, so markStaleIfExpired marks the data stale
     * whenever it runs before then.
     */
    private var lastLoadTime = 0L

    var selectedItem: IxvarioItem? by mutableStateOf(null)
    private var filterRequest: PagedListRequest2<*>? = null
    private var loadRequest: ItemDetailRequest? = null
    var showAlert by mutableStateOf(false)
    var scrollFraction by mutableStateOf(0f)
    var headerSize by mutableStateOf(IntSize(0, 0))
    var alert: AlertDialog? by mutableStateOf(null)
    var isRefreshing by mutableStateOf(false)
    var showFilterSheet by mutableStateOf(false)
    var yearRange: PageRange? by mutableStateOf(null)
    var selectedFilter: PageRange? by mutableStateOf(null)
    var filtering by mutableStateOf(false)
    val viewport = mutableStateOf(IntSize(0, 0))
    val bottomPadding = mutableStateOf(0.dp)
    var publicItem by mutableStateOf(false)
    val signedIn by mutableStateOf(UserSession.isLoggedIn())
    /**
     * Weak, so this class does not keep the context alive; once it is gone, dialog texts fall back
     * to orEmpty and the members retry UI is skipped.
     */
    private var contextRef: WeakReference<Context>? = WeakReference(AppContextProvider.context)
    var isFilterLoading by mutableStateOf(false)
    var title by mutableStateOf("")
    var description: String? by mutableStateOf(null)
    var subtitle by mutableStateOf("")
    var searchQuery by mutableStateOf("")
    var filters = mutableStateListOf<PageRange>()
        private set
    var moreAvailable by mutableStateOf(false)
    val selectedMembers = mutableStateListOf<String>()

    /**
     * These handlers are assigned in initialize, while onClose, onAction and onItemSelected are
     * left for the host to set.
     */
    var onRefresh: () -> Unit = {}
        private set
    var onOpenProfile: () -> Unit = {}
        private set
    var onMemberClick: (Member) -> Unit = {}
        private set
    var onTitleActionClick: () -> Unit = {}
        private set
    var onFilterButtonClick: () -> Unit = {}
        private set
    var onFilterApply: () -> Unit = {}
        private set
    var onFilterSheetVisibilityChanged: (Boolean) -> Unit = {}
        private set
    var onClose: () -> Unit = {}
    var onAction: (Screen) -> Unit = {}
    var onItemSelected: (IxvarioItem) -> Unit = {}

    /** Shown once the header has scrolled out of view. */
    var showScrollToTop by mutableStateOf(false)
        private set

    /** Takes the list's scroll offset within the header (its full height once it has scrolled out). */
    fun updateScrollOffset(offset: Int) {
        // Stores the raw offset as given, not a ratio.
        scrollFraction = offset.toFloat()
        // With a header height of 200, offsets of 200 or more show the button; a height of 0 never
        // shows it.
        showScrollToTop = headerSize.height > 0 && offset >= headerSize.height
    }

    fun onScrollToTopClick() {
        membersState.scrollIndex.value = 0
    }

    /** Picks a year range in the filter sheet; null means all years. It applies with onFilterApply. */
    fun selectFilter(range: PageRange?) {
        selectedFilter = range
    }

    fun dispose(){
        EventBus.unregister<IxvarioItem>(::onItemUpdated)
        membersState.request?.cancel()
        loadRequest?.cancel()
        cancelFilterRequest()
    }

    // Marks the data stale when the last load is older than 30 minutes
    fun markStaleIfExpired() {
        if (System.currentTimeMillis() - lastLoadTime > 1_800_000) stale = true
    }

    fun refreshIfStale() {
        if (stale) {
            // Cleared before loading, so a second call during the load does nothing.
            stale = false

            loadItemDetails()
        }
    }

    fun dismissDialogs() {
        membersState.dialog = null
        alert = null
    }

    fun initialize() {
        // The names do not match the targets: the filter button only opens the sheet, and apply
        // commits the range.
        onRefresh = ::retryLoadItemDetails
        onFilterSheetVisibilityChanged = ::refreshOrCancel
        onFilterButtonClick = ::reloadWithYearRange
        onFilterApply = ::resetFilters
        membersState.onLoadMore = ::resumeLoadingIfNeeded
        onMemberClick = ::notifyUserSummary
        selectedItem?.let { this.selectedItem = it }
        onTitleActionClick = ::notifyItemOpened
        onOpenProfile = ::openItemNavigation
        // An item set before initialize skips the detail fetch and is applied directly.
        if (selectedItem == null) loadItemDetails() else {
            applyItem(selectedItem)

            loadMembers(false)
        }
        EventBus.register<IxvarioItem>(::onItemUpdated)
    }

    private fun cancelFilterRequest() {
        isFilterLoading = false
        filterRequest?.cancel()
    }

    private fun onItemUpdated(items: List<IxvarioItem>) {
        // Only the entry whose id matches the current item is used; the rest of the list is
        // ignored.
        val updatedItem = items.firstOrNull { it.id == selectedItem?.id }

        updatedItem?.let {
            this.selectedItem = it
            onItemSelected(it)
            applyItem(it)
        }
    }

    private fun loadFilterOptions() {
        isFilterLoading = true

        // Cancels the earlier request so a late result cannot overwrite newer options.
        filterRequest?.cancel()

        val path = "${selectedItem?.type?.apiPath}/${selectedItem?.id}/memberFilterOptions"

        // Kept in filterRequest so cancelFilterRequest and the next load can cancel it.
        filterRequest = PagedListRequest2(
            pageSize = -1,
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
     * The page number is unused; the whole filter list is replaced.
     */
    private fun applyFilterOptions(page: Int, result: List<PageRange>) {
        isFilterLoading = false
        filters.clear()
        filters.addAll(result)
    }

    /**
     * Opening the sheet fetches the options, and closing it cancels the fetch and clears the
     * spinner.
     */
    private fun refreshOrCancel(show: Boolean) {
        if (show) loadFilterOptions() else cancelFilterRequest()
    }

    private fun showFilterError(message: String, statusCode: Int?) {
        isFilterLoading = false
        // Retry refetches the options, and cancel closes the filter sheet.
        alert = AlertDialog().apply {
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
        // Preselects the range already in force, so a pick that was never applied is dropped when
        // the sheet reopens.
        selectedFilter = yearRange
        showFilterSheet = true
    }

    private fun retryFilterOptions() {
        loadFilterOptions()
    }

    private fun resetFilters() {
        // Commits the pick and reloads from the first page; a range of 2000 to 2010 sends
        // startYear=2000 and endYear=2010.
        yearRange = selectedFilter

        showFilterSheet = false

        loadMembers(false)
    }

    private fun dismissError() {
        showFilterSheet = false
    }

    private fun resumeLoadingIfNeeded() {
        // Loads more only when no request is ONGOING and membersState.isRefreshing is true;
        // otherwise the call is dropped.
        if (membersState.request?.state != NetworkRequest.RequestState.ONGOING && membersState.isRefreshing) {
            // A visible error dialog blocks automatic paging until the user acts on it.
            if (membersState.dialog?.isVisible != true) {
                loadMembers(true)
            }
        }
    }

    private fun notifyUserSummary(userSummary: Member) {
        onAction(UserProfileScreen(userSummary))
    }

    private fun notifyItemOpened() {
        selectedItem?.let { onAction(AlmanacScreen(it)) }
    }

    private fun loadItemDetails() {
        // Only the newest detail request may deliver a result.
        loadRequest?.cancel()

        isRefreshing = true

        loadRequest = ItemDetailRequest(itemType, itemId, ::onItemLoaded, ::showLoadError)
    }

    private fun openItemNavigation() {
        // Does nothing while there is no item or the item has no type.
        selectedItem?.type?.let { type ->
            onAction(
                HouseMapItemScreen(
                    itemType = type,
                    title = type.name.capitalizeFirst(),
                    selectedItem = selectedItem
                )
            )
        }
    }

    private fun onItemLoaded(loadedItem: IxvarioItem) {
        // Restarts the 30-minute staleness window.
        lastLoadTime = System.currentTimeMillis()

        isRefreshing = false

        onItemSelected(loadedItem)

        // Must come before loadMembers, which reads the path and id from selectedItem.
        applyItem(loadedItem)

        loadMembers(false)
    }

    private fun showLoadError(message: String, statusCode: Int?) {
        isRefreshing = false

        // Retry reloads the details, and cancel leaves the screen through onClose.
        alert = AlertDialog().apply {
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
        // Only a fresh load shows the refresh spinner; appending a page does not.
        if (!loadMore) {
            isRefreshing = true
        }

        membersState.request?.cancel()

        // Called after cancelling, so a stale page cannot land after the reset.
        membersState.resetPaging(loadMore)

        val basePath = selectedItem?.type?.apiPath

        val path = "$basePath/${selectedItem?.id}/members"
        // Null when no range is applied, so the request carries no year parameters.
        val parameters = yearRange?.let { range ->
            listOf("startYear" to range.start.toString(), "endYear" to range.end.toString())
        }

        // The lambdas capture loadMore so success and failure know whether this was an appended
        // page.
        membersState.request = PagedListRequest2(page = membersState.pageNumber, path = path, parameters = parameters, parser = this::parseUserSummary, authenticated = true, onSuccess = {page, items -> addMembersPage(loadMore, page, items)}, onError = {message, statusCode -> showMembersError(loadMore, message, statusCode)})
    }

    private fun parseUserSummary(json: JSONObject): Member {
        return Member(json)
    }

    private fun addMembersPage(loadNextPage: Boolean, nextPage: Int, result: List<Member>) {

        membersState.onItemsLoaded(loadNextPage, nextPage, result)

        // Cleared after every page, including appended ones.
        isRefreshing = false
    }

    private fun applyItem(item: IxvarioItem?) {
        // A null item changes nothing.
        item?.let {
            selectedItem = it
            title = it.title
            description = it.description
            subtitle = it.subtitle
            selectedMembers.clear()
            selectedMembers.addAll(it.labels)
            // True only when the item has at least one label.
            moreAvailable = it.labels.isNotEmpty()
            searchQuery = it.yearRange.orEmpty()
            publicItem = it.hasChildren
        }
    }

    private fun showMembersError(loadMore: Boolean, message: String, statusCode: Int?) {
        // Without a context no retry UI is offered, but the spinner is still cleared below.
        contextRef?.get()?.let {
            membersState.onAfterRequestFailure(loadMore, it) { retryMembers(loadMore) }
        }

        isRefreshing = false
    }

    private fun retryMembers(loadNextPage: Boolean) {
        loadMembers(loadNextPage)
    }
}
