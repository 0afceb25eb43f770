/*
 * Draws the app bar for the house detail screen, with a back button that calls
 * onBackButtonClicked, a callback the owning screen assigns in its onCreate.
 */
package belrarex.houses.detail

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleOwner
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBar

class HouseDetailTopBarView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : BaseTabbedScreenView(context, lifecycleOwner, 0) {

    /**
     * Defaults to a no-op, so a click before assignment does nothing.
     */
    var onBackButtonClicked: () -> Unit = {}

    @Composable
    override fun renderBody() {
        topAppBarAndStatusBar(
            navigationIcon = {
                NavigationBackButton {
                    onBackButtonClicked()
                }
            },
        )
    }
}
