package normezo.freshmen.detail

import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.data.request.FavoritesChangedEvent
import app.events.Freshman
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.normezo.user.NormezoUserBaseScreen

class FreshmenDetailPresenter(normezoUser: Freshman) : NormezoUserBaseScreen(normezoUser) {

	/**
	 * Lazy, so the overlay and the context it reads are created on first use, not at construction.
	 */
	private val screenView by lazy { FreshmenDetailOverlay(context, this) }
	private var currentRequest: NetworkRequest? = null

	override fun createView() = screenView

	override fun installInsetsListener() {
		super.installInsetsListener()
		screenView.onFavoriteButtonClicked = ::toggleFavorite
	}

	private fun toggleFavorite() {
		// Cancelling the pending request keeps an older response from resetting the loading state
		// or reporting a stale favorite after a newer toggle.
		currentRequest?.cancel()
		screenView.setFavoriteLoading(true)
		// The request variant depends on the current favorite flag. The body is always an empty
		// JSON object.
		currentRequest = JsonRequest2(
			path = "normezo/freshmen/${normezoUser?.id}/favorite",
			requestExecutor = { request, p ->  if (normezoUser?.isFavorite == true) request.c(p) else request.k(p) },
			body = jsonObjectOf(),
			parseResponseFunction = { json -> Freshman(json) },
			onSuccess = this::onFavoriteLoaded,
			onErrorMessage = this::onFavoriteFailed
		)
	}

	private fun onFavoriteLoaded(user: Freshman) {
		screenView.setFavoriteLoading(false)
		// Hand the updated user to everyone listening for Freshman updates
		EventBus.listeners[Freshman::class]?.forEach { listener -> listener(arrayOf(user).toList()) }
		// Posted only after the Freshman listeners have received the updated user.
		EventBus2.post(FavoritesChangedEvent())
	}

	private fun onFavoriteFailed(errorMessage: String, errorCode: Int?) {
		screenView.setFavoriteLoading(false)
		// Retry goes back through toggleFavorite, which cancels any pending request and shows
		// loading again.
		screenView.alertHandler = AlertDialog.retryCancelDialog { toggleFavorite() }
	}

}
