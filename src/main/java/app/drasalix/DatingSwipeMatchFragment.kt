/*
 * Shows a swipe match screen built from one DatingSwipeMatch. Its two buttons either close the
 * screen or close it and ask the app to open the matches list.
 */
package app.drasalix

import app.core.EventBus
import dating.tabs.GoToMatches
import nl.fentevex.base.screens.base.DeferredActionScreen

class DatingSwipeMatchFragment(
    datingSwipeMatch: DatingSwipeMatch
) : DeferredActionScreen() {
    /**
     * The lazy view gives createView and the button wiring the same instance.
     */
    override val view by lazy {
        DatingSwipeMatchScreenView(
            context = context,
            lifecycleOwner = this,
            datingSwipeMatch = datingSwipeMatch,
        )
    }

    private fun goBack() {
        findContainer()?.pop()
    }

    private fun goToMatches() {
        // The screen is popped first and GoToMatches is then posted. If no container is found, the
        // pop is skipped but the event is still posted.
        findContainer()?.pop()
        EventBus.post(GoToMatches())
    }

    override fun createView() = view

    override fun installInsetsListener() {
        super.installInsetsListener()

        view.setOnBackButtonClicked {
            goBack()
        }
        view.setOnGoToMatchesButtonClicked {
            goToMatches()
        }
    }
}
