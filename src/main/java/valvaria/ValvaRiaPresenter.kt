/*
 * Shows a paged list of members from the `userSummaries` path, sorted by last name, and pushes a
 * member's profile when a row is tapped. Each reload builds a new `PagedListRequest2`. Its parse,
 * success and error callbacks go through companion helpers back into the presenter. The screen
 * view is created lazily on first `listView` access. It gets the title and the search callback
 * when the insets listener is installed.
 */
package valvaria

import app.ixvario.model.Member
import app.compose.extensions.navigateToTertiaryScreen
import app.member.UserProfileScreen
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen
import org.json.JSONObject

@Suppress("FunctionName")
internal class ValvaRiaPresenter(private val title: String) : PagedListScreen<Member>() {
  companion object {
    private fun createScreenView(presenter: ValvaRiaPresenter) =
      ValvaRiaScreenView(presenter.context, presenter)

    private fun parseItem(json: JSONObject) = Member(json)

    /**
     * The page number is dropped; only the refresh flag and items reach the base class.
     */
    private fun onItemsLoaded(
      presenter: ValvaRiaPresenter,
      refresh: Boolean,
      page: Int,
      items: List<Member>
    ) = presenter.onItemsLoaded(refresh, items)

    /**
     * The error text and page are discarded; the user only sees a retry alert tied to the refresh
     * flag.
     */
    private fun onLoadError(
      presenter: ValvaRiaPresenter,
      refresh: Boolean,
      error: String,
      page: Int?
    ) = presenter.showRetryAlert(refresh)

    private fun onSearchAction(presenter: ValvaRiaPresenter) =
      presenter.navigateToTertiaryScreen()
  }

  /**
   * `lazy` makes sure a single view is built, on the first `listView` read, and reused afterwards.
   */
  private val screenView: Lazy<ValvaRiaScreenView> = lazy {
    createScreenView(this)
  }

  override fun installInsetsListener() {
    super.installInsetsListener()

    // The callback is set here rather than at construction, so it is only wired once the insets
    // listener is installed.
    listView.onSearchActionClicked = { onSearchAction(this) }
    listView.title = title
  }

  override fun reload(refresh: Boolean) {
    super.reload(refresh)

    val queryParameters = listOf("sort" to "lastname")

    // `page` comes from the base class as it stands after `super.reload`.
    request = PagedListRequest2(
      page = page,
      path = "userSummaries",
      parameters = queryParameters,
      parser = { parseItem(it) },
      onSuccess = { page, items -> onItemsLoaded(this, refresh, page, items) },
      onError = { error, page -> onLoadError(this, refresh, error = error, page = page) }
    )
  }

  override fun onItemClicked(item: Member) = onItemSelected(item)

  override val listView: ValvaRiaScreenView
    get() = screenView.value

  protected fun onItemSelected(item: Member) {
    // Does nothing when the screen has no parent container.
    parentContainer?.push(UserProfileScreen(item))
  }
}
