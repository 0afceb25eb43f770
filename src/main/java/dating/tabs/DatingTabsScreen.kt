/*
 * Builds a bottom-bar screen with three dating tabs: swipe, matches and the user's own profile,
 * where the swipe and profile tabs get the DatingProfile passed in. When the insets listener is
 * installed, it first runs the base setup. It then selects the requested starting tab, if there is
 * one. Finally it starts listening for GoToMatches events, which switch to the matches tab. The
 * numeric indices used with selectTab must stay in step with the order of the tabs list.
 */
package dating.tabs

import androidx.lifecycle.lifecycleScope
import app.core.AppContextProvider
import app.core.EventBus2
import app.main.Icons
import app.main.StringIds
import app.tabs.BottomBarScreen
import app.tabs.BaseTabBarTab
import app.screens.Screen
import app.util.getStringResource
import dating.DatingProfile
import dating.DatingProfileScreen
import dating.matches.DrasaLixListScreen
import dating.swipe.DatingSwipeScreen
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.DeferredActionScreen

class DatingTabsScreen(
    private val datingProfile: DatingProfile,
    private val initialTab: DatingTab?,
) :
    BottomBarScreen() {
    enum class DatingTab {
        Swipe, Matches, MyProfile
    }

    /**
     * The position in this list is the index that selectTab expects: 0 swipe, 1 matches, 2
     * profile. Reordering entries means updating both index mappings below.
     */
    override val tabs: List<BaseTabBarTab> =
        listOf(
            BaseTabBarTab(
                icon = Icons.tabDatingSwipe,
                title = getStringResource(AppContextProvider.context, StringIds.tabDatingSwipe),
                createScreen = { createSwipeScreen(this) },
            ),
            BaseTabBarTab(
                icon = Icons.tabDatingMatches,
                title = getStringResource(AppContextProvider.context, StringIds.tabDatingMatches),
                createScreen = { createMatchesScreen() },
            ),
            BaseTabBarTab(
                icon = Icons.tabDatingMyProfile,
                title = getStringResource(AppContextProvider.context, StringIds.tabDatingMyProfile),
                createScreen = { createProfileScreen(this) },
            ),
        )

    private fun createSwipeScreen(self: DatingTabsScreen): DeferredActionScreen =
        DatingSwipeScreen(self.datingProfile)

    private fun createMatchesScreen(): DeferredActionScreen = DrasaLixListScreen()
    private fun createProfileScreen(self: DatingTabsScreen): Screen = DatingProfileScreen(self.datingProfile)

    override fun installInsetsListener() {
        super.installInsetsListener()
        // A null initialTab skips this block and keeps whatever tab BottomBarScreen selects by
        // default.
        initialTab?.let { tab ->
            val tabIndex = when (tab) {
                DatingTab.Swipe -> 0
                DatingTab.Matches -> 1
                DatingTab.MyProfile -> 2
            }
            selectTab(tabIndex)
        }

        // lifecycleScope stops this collection when the lifecycle is destroyed. Every
        // GoToMatches jumps to the Matches tab.
        lifecycleScope.launch {
            EventBus2.events()
                .filterIsInstance<GoToMatches>()
                .collectLatest {
                    // collectLatest cancels the previous block when a new event arrives, and
                    // ensureActive throws if this coroutine is already cancelled, so a cancelled
                    // run never switches tabs.
                    currentCoroutineContext().ensureActive()
                    // switch to matches tab
                    selectTab(1)
                }
        }
    }
}
