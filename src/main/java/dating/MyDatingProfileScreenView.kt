/*
 * Hosts a Compose screen that shows the user's own dating profile with pull-to-refresh, an edit
 * button, and back and settings actions in the top bar. Profile, refresh flag, overlay loader and
 * alert are mutableStateOf delegates, so assigning them from outside recomposes the UI. The
 * callbacks are plain vars that the owner assigns to receive user actions. Content is set once in
 * init, and each click lambda reads its callback when it fires, so callbacks replaced later still
 * take effect.
 */
package dating

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.ui.res.painterResource
import app.main.Icons
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.paddingBottomImeComparedToWindow
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.NavigationSettingsButton
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.NavigationBackButton

class MyDatingProfileScreenView(
  context: Context,
  lifecycleOwner: LifecycleOwner,
  datingProfile: DatingProfile,
): ComposeHostScreen(context, lifecycleOwner) {
  /**
   * The constructor value only seeds the state; assigning a new profile later recomposes the
   * content.
   */
  var datingProfile: DatingProfile by mutableStateOf(datingProfile)
  var alertHandler: AlertDialog? by mutableStateOf(null)
  /**
   * These are not state: each UI lambda calls whatever value is current at click time, so no
   * recomposition is needed after reassigning them.
   */
  var onBackButtonClicked: () -> Unit = {}
  var onRefreshProfile: () -> Unit = {}
  var onImageClicked: (url: String) -> Unit = {}
  var onEditButtonClicked: () -> Unit = {}
  var onSettingsButtonClicked: () -> Unit = {}
  var isRefreshing: Boolean by mutableStateOf(false)
  var loadingInOverlay: Boolean by mutableStateOf(false)

  init {
    composeView.layoutParams = ViewGroup.MarginLayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )

    setupView(composeView)

    composeView.setContent {
      provideTheme {
        val scrollState = rememberScrollState()

        Column {
          // The status bar shows only when the content can scroll (maxValue above zero), so a
          // profile that fits on screen keeps it hidden.
          ZMTopAppBarAndStatusBar(
            title = {},
            navigationIcon = { NavigationBackButton { onBackButtonClicked() } },
            actions = {
              NavigationSettingsButton { onSettingsButtonClicked() }
            },
            statusBarVisible = scrollState.maxValue > 0
          )

          // The Box lets the edit button sit over the scrolling content, anchored bottom-end with
          // the theme's spacing.
          Box(contentAlignment = Alignment.TopStart) {
            // The refresh indicator follows isRefreshing; the owner must set it back to false
            // after onRefreshProfile finishes, or the spinner stays.
            SwipeRefresh(
              state = rememberSwipeRefreshState(isRefreshing),
              onRefresh = { onRefreshProfile() }
            ) {
              Column(
                modifier = Modifier.fillMaxWidth().background(AppTheme.colors.background)
                  .paddingBottomImeComparedToWindow().verticalScroll(scrollState)
              ) {
                // Inside init the constructor parameter shadows the property, so the labelled this
                // is needed to read the observable profile and show updates.
                DatingProfileCoreView(
                  modifier = Modifier.padding(bottom = AppDimens.bottomSpacing()),
                  datingProfile = this@MyDatingProfileScreenView.datingProfile,
                  onImageClicked = { onImageClicked(it) })
              }
            }

            FloatingActionButton(
              modifier = Modifier.align(
                Alignment.BottomEnd
              ).padding(horizontal = AppDimens.horizontalSpacing(), vertical = AppDimens.verticalSpacing()),
              onClick = { onEditButtonClicked() }
            ) { Icon(painterResource(Icons.edit), contentDescription = null) }
          }
        }

        // Shows or hides the loader according to loadingInOverlay.
        animatedLoaderOverlay(loadingInOverlay)

        // An alert is drawn only when one is set and reports isVisible; setting alertHandler to
        // null removes it.
        alertHandler?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
      }
    }
  }
}
