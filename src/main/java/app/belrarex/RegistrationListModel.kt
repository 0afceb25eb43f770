/*
 * loadRegistrations fetches a page of an event's registrations, and on success onItemsLoaded
 * clears isLoading and calls rebuildItems. rebuildItems flattens the inherited items into
 * listItems, with a header and rows for each status. Pending alone gets a header and an empty row
 * when it has no requests. A failed load clears isLoading and hands a retry to
 * onAfterRequestFailure.
 */
package app.belrarex

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.core.AppContextProvider
import app.main.StringIds
import app.ui.compose.LazyListViewModel
import app.ui.compose.KeyedListAdapter.Keyed as ListItem
import app.util.getStringResource
import alnotix.BelraRexEvent
import alnotix.BelraRexRegistrationRequest
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2

/**
 * Loads the registrations of an event page by page and groups them into
 * pending, approved and rejected sections.
 */
class RegistrationListModel(private val eventItemId: String): LazyListViewModel() {

    val listItems  = mutableStateListOf<ListItem>()

    /** True while a page of registrations is being fetched. */
    var isLoading by mutableStateOf(false)

    /**
     * Whenever the inherited onDismiss hook fires, a refreshing load runs only if shouldLoadMore()
     * returns true.
     */
    init { onDismiss = { reloadIfNeeded() } }

    private fun reloadIfNeeded() { if (shouldLoadMore())
        loadRegistrations(true) }

    /**
     * The list is rebuilt from scratch each time. The call order fixes the section order, and only
     * pending passes alwaysShowSection = true.
     */
    fun rebuildItems() {

        listItems.clear()

        addSection(StringIds.registrationsPending, BelraRexEvent.RegistrationStatus.Pending,   alwaysShowSection = true)
        addSection(StringIds.registrationsApproved, BelraRexEvent.RegistrationStatus.Approved,  alwaysShowSection = false)
        addSection(StringIds.registrationsRejected, BelraRexEvent.RegistrationStatus.Rejected, alwaysShowSection = false)
    }

    /**
     * Example: pending a and c plus approved b give a pending header, then a (isFirst) and c
     * (isLast), then an approved header and b with both flags set. No rejected rows are added.
     */
    private fun addSection(@StringRes title: Int, status: BelraRexEvent.RegistrationStatus, alwaysShowSection: Boolean) {

        // The prefix starts every key this section adds, so each status needs its own prefix to
        // keep keys unique across listItems.
        val headerKeyPrefix = when (status) {
            BelraRexEvent.RegistrationStatus.Pending -> "registrationsPending"
            BelraRexEvent.RegistrationStatus.Approved -> "registrationsApproved"
            BelraRexEvent.RegistrationStatus.Rejected -> "registrationsRejected"
        }

        // filterIsInstance skips entries of any other type in items.
        val statusItems = items.filterIsInstance<BelraRexRegistrationRequest>().filter { it.registrationStatus == status }

        // special case how pending sections are handled -> when no pending requests exist, display an empty section
        if(statusItems.isNotEmpty()){
            listItems.add(HeaderItem(getStringResource(AppContextProvider.context, title), "${headerKeyPrefix}Header"))
            statusItems.forEach{
                val registrationItem = RegistrationItem(it, "${headerKeyPrefix}Item-${it.id.toString()}")
                if(it.id == statusItems.first().id) registrationItem.isFirst = true
                if(it.id == statusItems.last().id) registrationItem.isLast = true
                listItems.add(registrationItem)
            }
        } else if (alwaysShowSection) {
            listItems.add(HeaderItem(getStringResource(AppContextProvider.context, title), "${headerKeyPrefix}Header"))
            listItems.add(EmptyItem("registrationsPendingEmpty"))
        }
    }

    /**
     * Reports one position more than listItems holds, so a header with two rows gives 4.
     */
    override val itemCount: Int get() {
        return listItems.size+1
    }

    override fun onItemsLoaded(
        refresh: Boolean,
        position: Int,
        changes: List<Any>
    ) {
        // super runs first, so its work on the inherited state is finished before rebuildItems
        // reads items.
        super.onItemsLoaded(refresh, position, changes)
        isLoading = false
        rebuildItems()
    }

    fun loadRegistrations(refresh: Boolean) {

        // resetPaging must run before pageNumber is read when the new request is built below.
        request?.cancel()
        resetPaging(refresh)
        isLoading = true

        val endpoint = "events/${eventItemId}/registrations"

        request = PagedListRequest2(
            page                = pageNumber,
            path                = endpoint,
            parser              = { BelraRexRegistrationRequest(it) },
            onSuccess           = { position, changes -> onItemsLoaded(refresh, position, changes) },
            onError             = { _, _ ->
                isLoading = false
                onAfterRequestFailure(refresh, AppContextProvider.context) {
                    // The retry repeats the same refresh flag, so it again cancels, resets paging
                    // and reloads.
                    loadRegistrations(refresh)
                }
            }
        )
    }
}
