/*
 * Shows a guest list screen whose view is built lazily and wired to a FreshmenViewModel presenter.
 * In onCreate the view gets its title, back and item-click handlers, the presenter starts, and a
 * coroutine tied to the lifecycle listens on EventBus2 for favorites-changed events. Lifecycle
 * callbacks drive the presenter: onStart and onResume refresh it, onPause pauses it and onStop
 * stops it.
 */
package app.freshmen

import androidx.lifecycle.lifecycleScope
import app.core.EventBus2
import normezo.freshmen.detail.FreshmenDetailPresenter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.data.request.FavoritesChangedEvent as RequestItem
import app.main.StringIds
import app.events.Freshman as HospiterenUser
import util.getStringResource
import app.screens.screenStack

class GuestListScreen : DeferredActionScreen() {

    /**
     * Built on first access, from createView or onCreate, so context is read then and not at
     * construction.
     */
    private val viewModel: NormezoFreshmenScreenView by lazy {
        createViewModel()
    }

    /**
     * Created eagerly with this screen, so it exists before the view that receives it.
     */
    private val presenter: FreshmenViewModel = FreshmenViewModel(this)

    override fun createView(): NormezoFreshmenScreenView {
        return viewModel
    }

    private fun createViewModel(): NormezoFreshmenScreenView {
        return NormezoFreshmenScreenView(
            context,
            this,
            presenter
        )
    }

    /**
     * Pushes a detail presenter for the tapped freshman; nothing happens when screenStack is null.
     */
    private fun onItemClicked(item: HospiterenUser) {
        screenStack?.push(
            FreshmenDetailPresenter(item)
        )
    }

    override fun onCreate() {
        super.onCreate()

        viewModel.title = getStringResource(context, StringIds.guestListTitle)
        viewModel.onBackButtonClicked = { parentContainer?.pop() }
        viewModel.onItemClicked = this::onItemClicked
        presenter.start()

        lifecycleScope.launch {
            // collectLatest cancels the block for an earlier event when a newer one arrives, and
            // ensureActive stops work that was already cancelled.
            EventBus2.events.filterIsInstance<RequestItem>().collectLatest {
                currentCoroutineContext().ensureActive()
                // Refresh right away while visible, otherwise defer until shown again
                if (viewModel.isAttachedToWindow) {
                    presenter.refreshFavorites()
                } else {
                    presenter.requestRefresh(true)
                }
            }
        }
    }

    /**
     * Calls presenter.refresh(); both onStart and onResume invoke it, so a normal start refreshes
     * twice in a row.
     */
    private fun stopPresenter() {
        presenter.refresh()
    }

    override fun onStart() {
        super.onStart()
        stopPresenter()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
    }

    override fun onPause() {
        super.onPause()
        presenter.pause()
    }

    override fun onResume() {
        super.onResume()
        stopPresenter()
    }
}
