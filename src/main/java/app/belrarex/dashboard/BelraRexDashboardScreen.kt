/*
 * Loads dashboard items from the "dashboard" path, shows them in a lazily built view, and opens a
 * new screen for each tapped item or toolbar button. The logic sits in companion functions that
 * take the screen; installInsetsListener wires them to the view's callbacks. They share
 * refreshRequest, lastRefreshTime and screenState. A reload runs on pull-to-refresh and on retry
 * after an error, and in restoreInsets and dispatchPause once the last successful load is more
 * than 30 minutes old. Confetti shows once per app part, with a flag kept in default preferences.
 */
package app.belrarex.dashboard

import app.compose.extensions.isAppPartEnabled
import app.compose.extensions.replaceAll
import app.compose.extensions.setAppPart
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppPart
import app.core.ConfettiPresets
import app.belrarex.events.BelraRexProgramScreen
import app.belrarex.houses.HousesFragment
import app.belrarex.profile.BelraRexProfileScreen
import app.notifications.NotificationScreen
import app.screens3.TitledScreen
import app.session.UserSession
import app.util.defaultPreferences
import alnotix.BelraRexDashboardItem
import alnotix.BelraRexDashboardItem.DashboardItemType
import membercard.title.TitleScreen
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.belrarex.login.BelraRexLoginScreen
import org.json.JSONObject
import textpages.ContactPage

open class BelraRexDashboardScreen protected constructor() : DeferredActionScreen() {
    companion object {
        /**
         * The constructor is protected, so other code creates screens through this reference.
         */
        val factory = ::BelraRexDashboardScreen

        private fun refreshIfStale(screen: BelraRexDashboardScreen) {
            val now = System.currentTimeMillis()
            val refreshTime = screen.lastRefreshTime
            // 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. lastRefreshTime starts at 0, so
            // the first check always loads. After a failed load the time is not updated, so the
            // next check loads again.
            if (now - refreshTime > 30 * 60 * 1000L) {
                getDashboard(screen)
            }
        }

        private fun getDashboard(screen: BelraRexDashboardScreen) {
            // Cancels the previous request first, so only the newest request is tracked and can be
            // cancelled.
            screen.refreshRequest?.cancel()
            screen.screenState.isRefreshing = true
            // The request is kept in refreshRequest so that the next getDashboard call or
            // onDestroy can cancel it.
            screen.refreshRequest = PagedListRequest2(
                pageSize = -1,
                path = "dashboard",
                parser = { parseItem(it) },
                onSuccess = { _, items -> onItemsLoaded(screen, items) },
                onError = { error, _ -> onLoadError(screen, error) }
            )
        }

        /**
         * Stops the refresh indicator and shows a retry/cancel dialog. Retry runs the whole load
         * again.
         */
        private fun onLoadError(screen: BelraRexDashboardScreen, error: String) {
            screen.screenState.isRefreshing = false
            screen.screenState.alertHandler = AlertDialog.retryCancelDialog { dialog -> onAlertRetry(screen, dialog) }
        }

        private fun onAlertRetry(screen: BelraRexDashboardScreen, dialog: AlertDialog) {
            getDashboard(screen)
        }

        private fun onItemsLoaded(screen: BelraRexDashboardScreen, items: List<BelraRexDashboardItem>) {
            screen.screenState.isRefreshing = false
            // Replaces the whole list with the new page instead of appending to it.
            screen.screenState.items.replaceAll(items)
            // Stamped only on success, so the 30-minute staleness window counts from the last good
            // load.
            screen.lastRefreshTime = System.currentTimeMillis()
        }

        private fun parseItem(item: JSONObject): BelraRexDashboardItem {
            return BelraRexDashboardItem(item)
        }

        private fun onBackPressed(screen: BelraRexDashboardScreen) {
            screen.parentContainer?.pop()
        }

        private fun onNotificationsClicked(screen: BelraRexDashboardScreen) {
            screen.parentContainer?.push(NotificationScreen())
        }

        /**
         * Login state is checked at tap time. A signed-in user gets the profile screen and anyone
         * else gets the login screen.
         */
        private fun onUserClicked(screen: BelraRexDashboardScreen) {
            screen.parentContainer?.push(
                if (UserSession.isLoggedIn()) {
                    BelraRexProfileScreen()
                } else {
                    BelraRexLoginScreen()
                }
            )
        }

        private fun refreshFromPull(screen: BelraRexDashboardScreen) {
            getDashboard(screen)
        }

        /**
         * The preference flag is per AppPart. When it is unset, both confetti presets start with a
         * 1000 ms delay if delayed, or 0 otherwise, and the flag is then set to true. Later calls
         * do nothing until installInsetsListener clears the flag while the countdown is still in
         * the future.
         */
        private fun showConfettiOnce(screen: BelraRexDashboardScreen, delayed: Boolean) {
            val preferences = screen.context.defaultPreferences
            val currentPart = AppPart.currentPart
            if (!preferences.isAppPartEnabled(currentPart)) {
                screen.screenState.parties =
                    ConfettiPresets.primary(if (delayed) 1000 else 0) +
                    ConfettiPresets.secondary(if (delayed) 1000 else 0)

                screen.screenState.showConfetti = true
                screen.context.defaultPreferences.setAppPart(AppPart.currentPart, true)
            }
        }

        private fun onItemClicked(screen: BelraRexDashboardScreen, item: BelraRexDashboardItem) {
            val itemType = item.type
            when (itemType) {
                DashboardItemType.Houses -> screen.parentContainer?.push(HousesFragment())
                DashboardItemType.PhotoAlbums -> screen.parentContainer?.push(TitledScreen())
                DashboardItemType.News -> screen.parentContainer?.push(TitleScreen())
                DashboardItemType.Program -> screen.parentContainer?.push(BelraRexProgramScreen())
                DashboardItemType.Contact -> screen.parentContainer?.push(ContactPage())
            }
        }

        /**
         * The view gets the screen along with its context.
         */
        private fun createScreenState(screen: BelraRexDashboardScreen): BelraRexDashboardScreenView {
            return BelraRexDashboardScreenView(screen.context, screen)
        }
    }  // end of companion object

    private var refreshRequest: NetworkRequest? = null
    private var lastRefreshTime: Long = 0L
    /**
     * Built on first access, so createView and every callback share one view instance.
     */
    open val screenState: BelraRexDashboardScreenView by lazy { createScreenState(this) }

    override fun createView(): BelraRexDashboardScreenView {
        return screenState
    }

    /**
     * Each handler captures this screen and forwards to the matching companion function.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        screenState.onBackButtonClicked = { onBackPressed(this) }
        screenState.onNotificationsButtonClicked = { onNotificationsClicked(this) }
        screenState.onUserButtonClicked = { onUserClicked(this) }
        // The countdown timestamp is compared with System.currentTimeMillis, so both are epoch
        // milliseconds.
        val era = AppConfig.currentUserSettings.dashboardCountdown
        // While the countdown is still running, the confetti may be shown again
        if (era != null && era.timestamp > System.currentTimeMillis()) {
            context.defaultPreferences.setAppPart(AppPart.currentPart, false)
        }
        screenState.onCountdownFinished = { delayed -> showConfettiOnce(this, delayed) }
        screenState.onItemClicked = { item -> onItemClicked(this, item) }
        screenState.onRefreshPulled = { refreshFromPull(this) }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refreshIfStale(this)
    }

    /**
     * Pausing also runs the staleness check, so a stale list may reload at this point.
     */
    override fun dispatchPause() {
        super.dispatchPause()
        refreshIfStale(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any load that is still pending when the screen is destroyed.
        refreshRequest?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // If there is no parent container or no stack, the current app part stays unchanged.
        val parentContainer = parentContainer
        if (parentContainer != null) {
            val stack = parentContainer.screenStack2
            if (stack != null) {
                // Switch back to the main part unless a dashboard is still on the stack
                if (!stack.isEmpty()) {
                    // Returns at the first BelraRexDashboardScreen in the stack. When there is
                    // none, or the stack is empty, the loop exits and the part is reset to MAIN.
                    val iterator = stack.iterator()
                    while (true) {
                        if (iterator.hasNext()) {
                            val next = iterator.next()
                            if (next is BelraRexDashboardScreen) {
                                return
                            }
                            continue
                        }
                        break
                    }
                }
                AppPart.setCurrent(AppPart.MAIN)
            }
        }
    }
}
