/*
 * Shows a tabbed events screen whose top bar has no title and hides the status bar, with a back
 * button that calls a settable callback and, once the events page stops loading, a filter button
 * bound to that page's filter model.
 */
package app.ui.events

import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleOwner
import android.content.Context
import app.normezo.events.AllEventsTabPage
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.FilterBottomSheet
import app.ui.compose.FilterTopBarIconButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBar

class EventsScreenView(
  context: Context,
  lifecycleOwner: LifecycleOwner,
  private val allEventsPage: AllEventsTabPage
) : BaseTabbedScreenView(context, lifecycleOwner, 0) {
  /**
   * Called by the back button; it does nothing until a caller assigns a handler.
   */
  var onBackButtonClicked: () -> Unit = {}

  @Composable override fun renderBody() =
      topAppBarAndStatusBar(
          title = {},
          navigationIcon = { NavigationBackButton { onBackButtonClicked() } },
          actions = {
            if (!allEventsPage.isLoading()) {
              // The filter icon appears only once the events page no longer reports isLoading.
              FilterTopBarIconButton(allEventsPage.filterModel)
            }
          },
          statusBarVisible = false)
}
