/*
 * Hosts the registration pending screen as a themed Compose view that fills its parent. A click on
 * the close button reaches callers through onCloseButtonClicked, which does nothing until they set
 * it.
 */
package app.belrarex.pending

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.provideTheme

class BelraRexRegistrationPendingScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    var onCloseButtonClicked: () -> Unit = {}

    init {
        setupView(
            composeView.apply {
                // -1 is MATCH_PARENT for both width and height.
                layoutParams = ViewGroup.MarginLayoutParams(-1, -1)
            }
        )

        composeView.setContent {
            provideTheme {
                PendingScreenContentLambda(this).drawPendingScreen()
            }
        }
    }
}
