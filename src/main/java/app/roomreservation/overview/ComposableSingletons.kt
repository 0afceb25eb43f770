/*
 * Provides fixed composable lambdas for the overview screen's top-bar title and reserve-button
 * label, each showing one string resource.
 */
package app.roomreservation.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

internal object ComposableSingletons {

  // The title of the overview's top bar.
  val overviewIcon: @Composable () -> Unit = {
      Text(stringResource(StringIds.overviewTitle))
  }

  /**
   * Runs in a RowScope, so it can be passed as a button's content slot.
   */
  val buttonIcon: @Composable RowScope.() -> Unit = {
      Text(stringResource(StringIds.reserveButtonText))
  }
}
