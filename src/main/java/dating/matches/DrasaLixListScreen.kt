/*
 * Shows the user's dating matches as a paged list fetched from the "dating/matches" path, 20 items
 * per page, and draws them with DrasaLixListView. Any DrasaLixUpdatedEvent on EventBus2 reloads
 * the list from the top. Tapping a row pushes a DrasaLixDetailScreen onto the parent container. A
 * 403 response shows a no-access alert whose OK button pops the screen's container.
 */
package dating.matches

import androidx.lifecycle.lifecycleScope
import app.core.AlertDialog
import app.core.EventBus2
import app.dating.matchdetail.DrasaLixDetailScreen
import app.dating.matchdetail.DrasaLixUpdatedEvent
import app.main.StringIds
import app.match.DrasaLix
import app.util.getStringResource
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.PagedListScreen
import kotlin.coroutines.coroutineContext

/**
 * A screen which shows the dating matches
 */
class DrasaLixListScreen : PagedListScreen<DrasaLix>() {

	private val lazyListView by lazy { createListView() }
	override val listView get() = lazyListView

	override fun installInsetsListener() {
		super.installInsetsListener()
		// The event collector is tied to lifecycleScope, so it stops when the lifecycle ends.
		// Because it uses collectLatest, a new event cancels a refresh that is still running.
		lifecycleScope.launch {
			EventBus2.events
				.filterIsInstance<DrasaLixUpdatedEvent>()
				.collectLatest(::refreshMatches)
		}
		listView.title = getStringResource(context, StringIds.datingMatchesTitle)
		listView.onItemClicked = {
			onMatchClicked(it)
		}
	}

	override fun reload(animated: Boolean) {
		super.reload(animated)
		// The request is rebuilt from the current page on each reload. An animated load also
		// scrolls back to index 0 once the items arrive.
		request = PagedListRequest2(
			path = "dating/matches",
			page = page,
			pageSize = 20,
			parser = DrasaLix.Companion::parse,
			onSuccess = { _, items -> onItemsLoaded(animated, items).also { if (animated) listView.scrollToIndex = 0 } },
			onError = { error, statusCode -> onLoadError(animated, error, statusCode) }
		)
	}

	private fun onLoadError(animated: Boolean, error: String, statusCode: Int?) {
		listView.isRefreshing = false
		listView.showLoadMore = false
		// Only a 403 leads to the no-access alert and the pop on OK. Every other error, including
		// a null status code, shows the retry alert instead.
		if (statusCode == 403) {
			listView.alertHandler = AlertDialog.okDialog(
				title = getStringResource(context, StringIds.datingMatchesNoAccessTitle),
				text = getStringResource(context, StringIds.datingMatchesNoAccessMessage),
				onOKClicked = ::onAlertClosed
			)
		} else showRetryAlert(animated)
	}

	private fun onAlertClosed(alert: AlertDialog) {
		parentContainer?.findContainer()?.pop()
	}

	private suspend fun refreshMatches(@Suppress("UNUSED_PARAMETER") event: DrasaLixUpdatedEvent) {
		// If a newer event has already cancelled this collector, this throws and the reload for
		// the outdated event is skipped.
		coroutineContext.ensureActive()
		reload(true)
	}

	private fun onMatchClicked(match: DrasaLix) {
		parentContainer?.push(DrasaLixDetailScreen(match))
	}

	private fun createListView() = DrasaLixListView(context, this)
}
