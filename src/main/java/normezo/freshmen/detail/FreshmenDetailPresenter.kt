/*
 * Presenter for a freshman's detail screen that toggles favorite status over the network. onCreate
 * connects the overlay's button to toggleFavorite. A toggle cancels any running request and turns
 * on the button's loading state, then sends DELETE if the user is already a favorite and POST
 * otherwise. On success, the returned Freshman goes to the EventBus listeners and a
 * FavoritesChangedEvent is posted. On failure, a retry dialog is shown.
 */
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

class FreshmenDetailPresenter : NormezoUserBaseScreen {
	constructor(normezoUser: Freshman) : super(normezoUser)
	/** Loads the freshman by id; "me" is the signed-in freshman's own page. */
	constructor(normezoUserId: String) : super(normezoUserId)

	/**
	 * Built on first access, so createView and onCreate share the same overlay.
	 */
	override val screenView by lazy { FreshmenDetailOverlay(context, this) }
	private var currentRequest: NetworkRequest? = null

	override fun createView() = screenView

	override fun onCreate() {
		super.onCreate()
		screenView.onFavoriteButtonClicked = ::toggleFavorite
	}

	private fun toggleFavorite() {
		// The toggle is ignored until the user has loaded.
		val user = normezoUserOrNull ?: return
		// Cancelling the previous request keeps at most one toggle in flight.
		currentRequest?.cancel()
		screenView.setFavoriteLoading(true)
		currentRequest = JsonRequest2(
			path = "normezo/freshmen/${user.id}/favorite",
			method = { if (normezoUserOrNull?.favorite == true) delete(it) else post(it) },
			body = jsonObjectOf(),
			parseResponseFunction = { json -> Freshman(json) },
			onSuccess = this::onFavoriteLoaded,
			onFailure = { message, code -> onFavoriteFailed(message ?: "", code) }
		)
	}

	private fun onFavoriteLoaded(user: Freshman) {
		screenView.setFavoriteLoading(false)
		// Hand the updated user to everyone listening for Freshman updates
		EventBus.listeners[Freshman::class]?.forEach { listener -> listener(arrayOf(user).toList()) }
		EventBus2.post(FavoritesChangedEvent())
	}

	private fun onFavoriteFailed(errorMessage: String, errorCode: Int?) {
		screenView.setFavoriteLoading(false)
		// Retry runs toggleFavorite again, which re-reads the current favorite flag.
		screenView.alertHandler = AlertDialog.retryCancelDialog { toggleFavorite() }
	}

}
