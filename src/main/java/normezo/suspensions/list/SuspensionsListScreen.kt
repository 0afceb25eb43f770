/*
 * Shows the paged list of suspensions. It sets the list view's title and callbacks, and each
 * reload builds a request for the current page whose results go to onItemsLoaded. Tapping an item
 * pushes a SuspensionScreen for it, and back pops this screen.
 */
package normezo.suspensions.list

import app.core.AppConfig
import app.main.StringIds
import app.models.Suspension
import app.suspension.SuspensionScreen
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen

class SuspensionsListScreen : PagedListScreen<Any>() {

	override val listView: SuspensionListView by lazy { SuspensionListView(context, this) }

	override fun installInsetsListener() {
		super.installInsetsListener()

		// A title from the user settings wins; when that lookup returns null, the string resource
		// is used.
		listView.title = AppConfig.currentUserSettings.getString { suspensionsPageTitle } ?: getStringResource(context, StringIds.suspensionsTitle)
		listView.onSuspensionItemClicked = { parentContainer?.push(SuspensionScreen(it)) }
		listView.onBackButtonClicked = { parentContainer?.pop() }
	}

	override fun reload(reset: Boolean) {
		super.reload(reset)
		// After a reset load, the list scrolls back to the first row. On any error, the same reset
		// flag is passed to showRetryAlert.
		request = PagedListRequest2(page = page, path = "suspensions", parser = ::Suspension, onSuccess = { _, items -> onItemsLoaded(reset, items); if (reset) listView.scrollToIndex = 0 }, onError = { _, _ -> showRetryAlert(reset) })
	}
}
