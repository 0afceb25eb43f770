package app.belrarex.pending

import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Shown once an intro-week registration is sent, while it waits for approval; the close button
 * leaves it.
 */
class PendingBelraRexScreen : DeferredActionScreen() {

    private val screenView by lazy { BelraRexRegistrationPendingScreenView(context, this) }

    override fun createView() = screenView

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onCloseButtonClicked = { parentContainer?.pop() }
    }
}
