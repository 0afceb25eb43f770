/*
 * Screen showing the guest-house list. It builds the list view lazily around a presenter, wires
 * the title, back button and row clicks, and forwards lifecycle calls to the presenter. When the
 * event bus reports a favorites change, favorites reload at once if the view is attached;
 * otherwise forceRefresh is set for a later refresh.
 */
package app.weltetec

import androidx.lifecycle.lifecycleScope
import app.core.EventBus2
import app.data.request.FavoritesChangedEvent
import app.normezo.detail.HouseDetailScreen
import app.main.StringIds
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import app.events.GuestHouse
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.screens.screenStack

class NormezoHousesScreen : DeferredActionScreen() {

    private val presenter = NormezoHousesPresenter(this)

    /**
     * Lazy, so the view is built on first use in onCreate or createView, and both get the same
     * instance.
     */
    private val housesView by lazy { NormezoHousesScreenView(context = context, lifecycleOwner = this, listViewModel = presenter) }

    override fun onCreate() {
        super.onCreate()

        housesView.apply {
            title = getStringResource(this@NormezoHousesScreen.context, StringIds.normezoHousesTitle)
            onBackButtonClicked = {
                screenStack?.pop()
            }
            onItemClicked = this@NormezoHousesScreen::onItemClicked
        }

        presenter.startObserving()

        // collectLatest drops handling of an earlier event when a newer one arrives, and
        // ensureActive stops early if the scope was already cancelled.
        lifecycleScope.launch {
            EventBus2.events.filterIsInstance<FavoritesChangedEvent>().collectLatest {
                currentCoroutineContext().ensureActive()
                if (housesView.isAttachedToWindow) {
                    presenter.reloadFavorites()
                } else {
                    presenter.forceRefresh = true
                }
            }
        }
    }

    /**
     * refreshIfNeeded is called here and in onStart; the presenter decides whether a reload is
     * due, for example after forceRefresh was set.
     */
    override fun onResume() {
        super.onResume()
        presenter.refreshIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun createView() = housesView

    override fun onStart() {
        super.onStart()
        presenter.refreshIfNeeded()
    }

    /**
     * Cancels the presenter's pending request before its own teardown runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.cancelRequest()
        presenter.onDestroy()
    }

    private fun onItemClicked(normezoHouse: GuestHouse) {
        screenStack?.push(HouseDetailScreen(house = normezoHouse))
    }
}
