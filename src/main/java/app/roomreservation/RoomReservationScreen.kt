/*
 * Builds a room reservation screen from a main reservation tab and, when the user setting
 * `roomReservationsListEnabled` is on, a reservation list tab. `installInsetsListener` connects
 * the main tab to the view: it shares the main tab's scroll state, passes top bar sizes into
 * `mainTab.offsetState` and turns selection changes into the view's header size. A `centralized`
 * screen starts with visibility2 set to GONE, and its main tab is built with the inverse flag. On
 * pause and on destroy every tab in the view is paused; the `tabsPaused` flag lets the next resume
 * show the current page again.
 */
package app.roomreservation

import androidx.compose.ui.unit.IntSize
import app.core.AppConfig
import app.reservations.ReservationListScreen
import app.roomreservation3.RoomReservePageViewModel
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import nl.fentevex.base.screens.base.DeferredActionScreen

class RoomReservationScreen(startingTabIndex: Int = 0, centralized: Boolean = true) : BaseScreen()
{
   /**
    * Created lazily, so the tab exists only once a tab list, the top bar size or installInsetsListener first
    * reads it.
    */
   private val mainTab by lazy { createMainTab(centralized) }
   /**
    * Read only when the list setting is on, so when it is off the list screen is never built.
    */
   private val backTab by lazy { createBackTab() }
   override val screenView: RoomReservationScreenView by lazy { createScreenView(startingTabIndex) }
   override val tabs: List<BaseScreen2> by lazy { createTabList() }

   init
   {
      // The same flag reaches the main tab inverted, through `createMainTab`.
      if (centralized)
         this.visibility2 = DeferredActionScreen.Visibility.GONE
   }

   private fun handleBackPressed()
   {
      parentContainer?.pop()
   }

   private fun createTabList() : List<BaseScreen2>
   {
      // The main tab is always first. Because `tabs` is lazy, the setting is read only once per
      // screen.
      return listOfNotNull(mainTab, if (AppConfig.currentUserSettings.roomReservationsListEnabled) backTab else null)
   }

   private fun createScreenView(startingTabIndex: Int) : RoomReservationScreenView
   {
      return RoomReservationScreenView(context, this, startingTabIndex)
   }

   private fun createBackTab() : ReservationListScreen
   {
      return ReservationListScreen(context, this)
   }

   private fun createMainTab(centralized: Boolean) : RoomReservePageViewModel
   {
      return RoomReservePageViewModel(context, this, !centralized)
   }

   private fun updateTopBarSize(newTopBarSize: IntSize)
   {
      // Hands the measured size of the top bar and status bar to the main tab.
      mainTab.offsetState.value = newTopBarSize
   }

   private fun updateHeaderSize(newHeaderSize: IntSize)
   {
      screenView.headerSize = newHeaderSize
   }

   override fun installInsetsListener()
   {
      super.installInsetsListener()
      // The view reads `scrollState` as a lateinit to fade its overlay bar, so it must be set here
      // before that bar is drawn; otherwise it throws UninitializedPropertyAccessException.
      screenView.scrollState = mainTab.createContent().scrollState
      // A null parent container gives `null == false`, which is false, so no back button is shown.
      screenView.showBackButton = parentContainer?.isAtRoot() == false
      screenView.onBackButtonClicked = { this.handleBackPressed() }
      screenView.onTopBarAndStatusBarSizeChanged = { newTopBarSize -> this.updateTopBarSize(newTopBarSize) }

      // The size reported on a selection change becomes the view's `headerSize`, which sets how
      // far the user must scroll before the overlay bar is fully opaque.
      mainTab.onSelectionChanged = { updateHeaderSize(it) }
   }

   private var tabsPaused = false

   override fun onResume()
   {
      super.onResume()
      // Tabs paused by onPause are entered again; the first resume is left to the pager.
      if (tabsPaused) screenView.notifyCurrentPageShown()
      tabsPaused = false
   }

   override fun onPause()
   {
      super.onPause()
      disposeTabs()
      tabsPaused = true
   }

   override fun onDestroy()
   {
      super.onDestroy()
      disposeTabs()
   }

   private fun disposeTabs()
   {
      // Only pauses the tabs, it does not release them, so the same routine serves both `onPause`
      // and `onDestroy`.
      screenView.tabs.forEach { it.onPause() }
   }
}
