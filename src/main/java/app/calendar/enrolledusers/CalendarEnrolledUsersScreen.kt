/*
 * Shows the people enrolled in one calendar item as a paged list split by following status.
 * First-page, next-page, retry and change-event loads all go through loadUsers, which cancels the
 * previous request and stores a new one on the shared SectionedListBuilder. That builder receives
 * results and failures and drives refresh and load-more. Loading starts in installInsetsListener;
 * pause dismisses the builder's dialog and destroy cancels its request.
 */
package app.calendar.enrolledusers

import androidx.lifecycle.coroutineScope
import app.ixvario.model.Member
import app.calendar2.CalendarItem
import app.core.EventBus2
import app.calendar2.CalendarChangedEvent
import app.main.StringIds
import app.member.UserProfileScreen
import app.ui.compose.SectionedListBuilder
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen

class CalendarEnrolledUsersScreen(private val calendarItem: CalendarItem) : DeferredActionScreen() {

  private val listScreen: SectionedListBuilder = let {
    // The lambdas map each item to its following flag, a following or not-following title, and its
    // member id; each one casts, so the builder must only hold CalendarEnrolledUserSummary items.
    SectionedListBuilder(
      { item -> (item as CalendarEnrolledUserSummary).isFollowing },
      { listItem -> getStringResource(context, if ((listItem as CalendarEnrolledUserSummary).isFollowing) StringIds.following else StringIds.notFollowing) },
      { item -> (item as CalendarEnrolledUserSummary).userSummary.id }
    ).apply {
      onRefresh = ::loadFirstPage
      // Loads the next page only when the builder reports more to load.
      onLoadMore = { refreshIfEmpty(this) }
    }
  }

  /**
   * Lazy, so the view is built once and shared by createView and installInsetsListener.
   */
  private val screenView by lazy { createListView() }

  private fun loadFirstPage() = loadUsers(false)
  private fun refreshIfEmpty(listScreen: SectionedListBuilder) {
    if (listScreen.shouldLoadMore()) {
      loadUsers(true)
    }
  }

  private fun loadUsers(isRefresh: Boolean) {
    listScreen.resetPaging(isRefresh)

    // Cancels any earlier request before replacing it, so at most one is held.
    listScreen.request?.cancel()
    listScreen.request = PagedListRequest2(
      page = listScreen.pageNumber,
      path = "calendar/${calendarItem.itemId}/enrolled",
      parser = CalendarEnrolledUserSummary.Companion::fromJSON,
      onSuccess = { page, items -> showItems(isRefresh, page, items) }
    ) { message, errorCode ->
      retryOnError(isRefresh, message, errorCode)
    }
  }
  private fun showItems(isRefresh: Boolean, page: Int, items: List<CalendarEnrolledUserSummary>) {
    listScreen.onItemsLoaded(isRefresh, page, items)
  }

  private fun retryOnError(isRefresh: Boolean, message: String, code: Int?) {
    // The retry lambda repeats the same kind of load, keeping isRefresh.
    listScreen.onAfterRequestFailure(isRefresh, context) { reloadFromRetry(isRefresh) }
  }
  private fun reloadFromRetry(isRefresh: Boolean) {
    loadUsers(isRefresh)
  }

  init {
    visibility = Visibility.GONE
  }

  override fun installInsetsListener() {
    super.installInsetsListener()

    screenView.onBackButtonClicked = ::navigateBack
    screenView.onUserClicked = ::openUserProfile
    loadUsers(false)

    lifecycle.coroutineScope.launch {
      // collectLatest drops handling of an older event when a newer one arrives, and
      // runWhenResumed defers the reload under the key "loadList".
      EventBus2.events.filterIsInstance<CalendarChangedEvent>().collectLatest {
        currentCoroutineContext().ensureActive()
        runWhenResumed("loadList") { loadUsers(false) }
      }
    }
  }

  private fun navigateBack() = parentContainer?.pop()
  private fun openUserProfile(userSummary: Member) = parentContainer?.push(UserProfileScreen(userSummary))
  private fun createListView() = CalendarEnrolledUsersListScreenView(context, this, listScreen)

  override fun createView(): CalendarEnrolledUsersListScreenView = screenView

  override fun onPause() {
    super.onPause()
    listScreen.dismissDialog()
  }

  override fun onDestroy() {
    super.onDestroy()
    listScreen.cancelRequest()
  }
}
