package app.calendar.enrolledusers

import androidx.lifecycle.coroutineScope
import app.ixvario.model.UserSummary
import app.calendar2.CalendarItem
import app.core.EventBus2
import app.events.ReloadListEvent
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

  /**
   * Rows are sectioned by isFollowing, titled from string resources and keyed by user id.
   */
  private val listScreen: SectionedListBuilder<UserSummary, CalendarEnrolledUserSummary> = let {
    SectionedListBuilder<UserSummary, CalendarEnrolledUserSummary>(
      { item -> item.isFollowing },
      { listItem -> getStringResource(context, if (listItem.isFollowing) StringIds.following else StringIds.notFollowing) },
      { item -> item.userSummary.id }
    ).apply {
      onRefresh = ::loadFirstPage
      // Dismissing a dialog reloads as a refresh only when the builder reports more to load.
      onDismiss = { refreshIfEmpty(this) }
    }
  }

  /**
   * Lazy, so installInsetsListener and createView share one view instance.
   */
  private val screenView by lazy { createListView() }

  private fun loadFirstPage() = loadUsers(false)
  private fun refreshIfEmpty(listScreen: SectionedListBuilder<UserSummary, CalendarEnrolledUserSummary>) {
    if (listScreen.shouldLoadMore()) {
      loadUsers(true)
    }
  }

  private fun loadUsers(isRefresh: Boolean) {
    // Paging must be reset first, because the new request reads pageNumber from it.
    listScreen.resetPaging(isRefresh)

    // The previous request is cancelled before being replaced, so two loads never overlap.
    listScreen.request?.cancel()
    listScreen.request = PagedListRequest2(
      pageNumber = listScreen.pageNumber,
      path = "calendar/${calendarItem.itemId}/enrolled",
      parser = CalendarEnrolledUserSummary.Companion::parse,
      onSuccess = { page, items -> showItems(isRefresh, page, items) }
    ) { message, errorCode ->
      retryOnError(isRefresh, message, errorCode)
    }
  }
  private fun showItems(isRefresh: Boolean, page: Int, items: List<CalendarEnrolledUserSummary>) {
    listScreen.onItemsLoaded(isRefresh, page, items)
  }

  private fun retryOnError(isRefresh: Boolean, message: String, code: Int?) {
    listScreen.showRetryDialog(isRefresh, context) { reloadFromRetry(isRefresh) }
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
      EventBus2.events.filterIsInstance<ReloadListEvent>().collectLatest {
        // collectLatest cancels this block when a newer event arrives; this check stops stale
        // work.
        currentCoroutineContext().ensureActive()
        runDeferred("loadList") { loadUsers(false) }
      }
    }
  }

  private fun navigateBack() = parentContainer?.pop()
  private fun openUserProfile(userSummary: UserSummary) = parentContainer?.push(UserProfileScreen(userSummary))
  private fun createListView() = CalendarEnrolledUsersListScreenView(context, this, listScreen)

  override fun createView(): CalendarEnrolledUsersListScreenView = screenView

  override fun onPause() {
    super.onPause()
    // Closes any open dialog when the screen pauses.
    listScreen.dismissDialog()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops any load still running once the screen is destroyed.
    listScreen.cancelRequest()
  }
}
