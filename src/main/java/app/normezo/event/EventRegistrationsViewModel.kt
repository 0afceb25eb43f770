package app.normezo.event

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.core.AppContextProvider
import app.events.NormezoEvent
import app.events.RegistrationRequest
import app.main.StringIds
import app.ui.compose.LazyListViewModel
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Loads the registrations of an event and groups them into pending, approved
 * and rejected sections, each starting with a header item.
 */
class EventRegistrationsViewModel(
    private val eventId: String
) : LazyListViewModel() {

    /**
     * Holds Any because headers, registration items and placeholders share one list.
     */
    private val _items = mutableStateListOf<Any>()

    /** Section headers, registration items and the empty placeholder, in display order. */
    val paginatedItems: SnapshotStateList<Any> get() = _items

    /** True while a page of registrations is being fetched. */
    var isLoading by mutableStateOf(false)

    init {
        // Reloads from the first page on dismiss, but only when shouldReload allows it.
        onLoadMore = { loadRegistrations(true) }
        onDismiss = {
            if (shouldLoadMore()) {
                loadRegistrations(true)
            }
        }
    }

    // ---------------------------------------------------------------
    //  Loading
    // ---------------------------------------------------------------

    /**
     * Cancels the running request and requests the current page of registrations.
     */
    fun loadRegistrations(reset: Boolean) {
        // Keeps one request in flight by cancelling the previous one before asking for the next
        // page.
        request?.cancel()
        resetPaging(reset)
        isLoading = true
        val path = "normezo/events/$eventId/registrations"
        request = PagedListRequest2(
            page = pageNumber,
            path = path,
            parser = RegistrationRequest.RegistrationRequestParser::parse,
            onSuccess = { count, changes -> onItemsLoaded(reset, count, changes) },
            onError = { _, _ ->
                isLoading = false
                onAfterRequestFailure(reset, AppContextProvider.context, onAlertRetryClicked = { loadRegistrations(reset) })
            }
        )
    }

    // One extra row for the loading indicator.
    override val itemCount: Int get() = _items.size + 1

    override fun onItemsLoaded(reset: Boolean, oldCount: Int, newItems: List<Any>) {
        // Super runs first so that items already includes the new page when the sections are
        // rebuilt.
        super.onItemsLoaded(reset, oldCount, newItems)
        isLoading = false
        rebuildSections()
    }

    /**
     * Rebuilds the section list from the loaded registrations.
     *
     * Each status group gets its own header row followed by its items.
     * The Pending section is shown with a placeholder even when it is empty.
     */
    fun rebuildSections() {
        // The whole list is rebuilt from every loaded registration after each page.
        _items.clear()
        addRegistrationSection(
            titleResId = StringIds.registrations_pending,
            status = NormezoEvent.RegistrationStatus.Pending,
            statusLabel = "registrationsPending",
            showEmptyState = true
        )
        addRegistrationSection(
            titleResId = StringIds.registrations_approved,
            status = NormezoEvent.RegistrationStatus.Approved,
            statusLabel = "registrationsApproved",
            showEmptyState = false
        )
        addRegistrationSection(
            titleResId = StringIds.registrations_rejected,
            status = NormezoEvent.RegistrationStatus.Rejected,
            statusLabel = "registrationsRejected",
            showEmptyState = false
        )
    }

    private fun addRegistrationSection(
        titleResId: Int,
        status: NormezoEvent.RegistrationStatus,
        statusLabel: String,
        showEmptyState: Boolean
    ) {
        // Throws ClassCastException if any loaded item is not a RegistrationRequest. Each section
        // filters the full list.
        val sectionItems = items.map { it as RegistrationRequest }
            .filter { registration -> registration.registrationStatus == status }
        if (sectionItems.isEmpty()) {
            if (showEmptyState) {
                _items.add(HeaderItem(getStringResource(AppContextProvider.context, titleResId), "${statusLabel}Header"))
                // Only the Pending section passes showEmptyState, so this key is fixed to pending.
                _items.add(PlaceholderItem("registrationsPendingEmpty"))
            }
            return
        }
        // Keys look like "registrationsApprovedHeader" and "registrationsApprovedItem-42".
        _items.add(HeaderItem(getStringResource(AppContextProvider.context, titleResId), "${statusLabel}Header"))
        sectionItems.forEach { registration ->
            val item = RegistrationRequestItem(registration, "${statusLabel}Item-${registration.id}")
            // Compares by id, so a one-item section is both selected and expanded.
            if (registration.id == sectionItems.first().id) item.isSelected = true
            if (registration.id == sectionItems.last().id) item.isExpanded = true
            _items.add(item)
        }
    }

}
