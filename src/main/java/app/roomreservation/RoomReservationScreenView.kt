/*
 * Draws a tabbed view with a top app bar plus status bar, placed in the body when the tab bar is
 * shown and as an overlay over the content otherwise. As an overlay, the bar's background fades in
 * with the scroll offset, measured against the header height minus the bar height. The status bar
 * is shown only once the overlay is fully opaque. The screen supplies `scrollState`, `headerSize`
 * and the callbacks; the measured bar size is both kept locally and reported back through
 * `onTopBarAndStatusBarSizeChanged`.
 */
package app.roomreservation

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LifecycleOwner
import ui.theme.AppTheme
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.backButton
import app.screens.base.BaseTabbedScreenView
import kotlin.math.min

class RoomReservationScreenView(context: Context, lifecycleOwner: LifecycleOwner, selectedIndex: Int) : BaseTabbedScreenView(context, lifecycleOwner, selectedIndex)
{
   var onBackButtonClicked: () -> Unit = { }
   var onTopBarAndStatusBarSizeChanged: (IntSize) -> Unit = { _ -> }
   lateinit var scrollState: ScrollState

   /**
    * Kept as Compose state, so changing it recomposes the bar.
    */
   var showBackButton by mutableStateOf(false)

   var topBarSize by mutableStateOf(IntSize(0, 0))
   var headerSize by mutableStateOf(IntSize(0, 0))

   @Composable
   override fun renderBody()
   {
      if (showTabBar)
         renderTopBar(false)
   }

   @Composable
   private fun renderTopBar(overContent: Boolean)
   {
      // Each `derivedStateOf` recomposes only when its result changes, not on every scroll pixel.
      val contentHeight by remember { derivedStateOf { computeContentHeight() } }
      val alpha by remember { derivedStateOf { computeOverlayAlpha(overContent, contentHeight) } }
      val fullyVisible by remember { derivedStateOf { isFullyVisible(overContent, alpha) } }

      topAppBarAndStatusBar(
            modifier = Modifier.onSizeChanged { size ->
               topBarSize = size
               // `topBarSize` was just stored for `computeContentHeight`; the callback lets the
               // screen forward the size to the main tab.
               onTopBarAndStatusBarSizeChanged(size)
            },
            title = { },
            navigationIcon = if (showBackButton) { { backButton(onClick = { onBackButtonClicked() }) } } else { null },
            statusBarVisible = fullyVisible,
            backgroundColor = AppTheme.colors.surface.copy(alpha = alpha)
      )
   }

   @Composable
   override fun BoxScope.renderOverlays()
   {
      if (!showTabBar)
         renderTopBar(true)
   }

   /**
    * For example, a 600 px header under a 200 px bar gives 400 px of scroll before the bar is
    * opaque.
    */
   private fun computeContentHeight() : Int = headerSize.height - topBarSize.height

   // Over the content the bar fades in as the content is scrolled up under it
   private fun computeOverlayAlpha(overContent: Boolean, contentHeight: Int) : Float
   {
      return if (!overContent)
         1f
      else if (contentHeight > 0)
         // With 400 px of content height, a scroll of 100 gives 0.25, and any scroll of 400 or
         // more is capped at 1. A zero or negative height keeps the bar clear and avoids dividing
         // by zero.
         min(1f, scrollState.value / contentHeight.toFloat())
      else
         0f
   }

   private fun isFullyVisible(overContent: Boolean, alpha: Float) : Boolean
   {
      // The bar drawn in the body has alpha 1 but still returns false, so its status bar stays
      // hidden.
      return overContent && alpha == 1f
   }
}
