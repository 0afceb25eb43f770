/*
 * Builds a full-screen Compose screen with a top app bar, a tab row, a horizontally swiped pager
 * of category pages, pull-to-refresh, an empty view and an optional alert drawn over everything.
 * The list of category view models is the single source for both tabs and pages. Because the
 * fields are snapshot state, the owner can set them at any time and the UI recomposes. The tab bar
 * and the pager share one PagerState, so tapping a tab and swiping a page move the same position.
 * Refreshing is reported out through onRequestDataUpdate, and the owner signals progress through
 * isFetchingCategories.
 */
package app.deals

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import app.ui.compose.topAppBar
import app.ui.compose.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMLazyListEmptyView
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.OnLocalLifecycleEvent
import app.ui.compose.ZMTopTabBar
import app.ui.compose.ZMTopTabBarItem
import app.core.AlertDialog
import core.AppConfig
import nl.fentevex.base.R
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.session.UserSession
import ui.theme.provideTheme
import app.ui.compose.BackButton

/** Full-screen host for deals category tabs and pagers. */
@OptIn(ExperimentalMaterialApi::class, ExperimentalPagerApi::class)
class DealsListScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Each entry is one tab and one pager page, in list order; assigning a new list recomposes
     * both.
     */
    var viewModels by mutableStateOf<List<CategoryViewModel>>(listOf())
    var onRequestDataUpdate: () -> Unit = {}
    var showBackButton by mutableStateOf(false)
    var onBackButtonClicked: () -> Unit = {}
    var onNotificationsActionClicked: () -> Unit = {}
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    var isFetchingCategories by mutableStateOf(false)
    /**
     * Shared by ZMTopTabBar and HorizontalPager so the selected tab follows the visible page and
     * the reverse.
     */
    val pagerState = PagerState()

    /**
     * Zero-based index of the visible page, matching the position in viewModels.
     */
    val currentPage: Int
        get() = pagerState.currentPage

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        TopBar()
                        ContentView()
                    }
                    // The alert is drawn after the Column inside the Box, so it sits on top of the
                    // bar and the pages.
                    if (alertHandler?.isVisible == true) {
                        alertFromHandler(alertHandler!!)
                    }
                }
            }
        }
    }

    @Composable
    private fun TopBar() {
        // Refreshed every time the lifecycle reaches ON_START
        var loggedIn by remember { mutableStateOf(UserSession.isLoggedIn()) }
        OnLocalLifecycleEvent { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                loggedIn = UserSession.isLoggedIn()
            }
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            topAppBar(
                title = { Text(text = stringResource(R.string.deals)) },
                navigationIcon = when {
                    // The back button wins over the notifications button, so a logged-in user sees
                    // no notifications button while showBackButton is true; with neither condition
                    // met the bar has no navigation icon.
                    showBackButton -> ({ BackButton { onBackButtonClicked() } })
                    loggedIn -> ({ TopAppBarNotificationsButton { onNotificationsActionClicked() } })
                    else -> null
                },
            )
            // derivedStateOf reads viewModels, so titles are rebuilt only when that list changes;
            // remember keeps the same derived state across recompositions.
            val tabs = remember { derivedStateOf { buildTabs() } }
            // With no categories the tab row is left out entirely rather than shown empty.
            if (readTabs(tabs).isNotEmpty()) {
                ZMTopTabBar(
                    items = readTabs(tabs),
                    modifier = Modifier.fillMaxWidth(),
                    pagerState = pagerState,
                )
            }
        }
    }

    private fun readTabs(tabs: State<List<ZMTopTabBarItem>>): List<ZMTopTabBarItem> = tabs.value

    /**
     * One tab per view model, titled from its category, in the same order as the pager pages.
     */
    private fun buildTabs(): List<ZMTopTabBarItem> = viewModels.map { ZMTopTabBarItem(it.category.title) }

    @Composable
    private fun ContentView() {
        val itemsCount = viewModels.size
        val pullRefreshState = rememberPullRefreshState(
            refreshing = isFetchingCategories,
            onRefresh = onRequestDataUpdate,
        )
        Box(
            modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState),
            contentAlignment = Alignment.TopCenter,
        ) {
            if (viewModels.isNotEmpty()) {
                // The key is the category id, falling back to the page position when the id is
                // null, so pages keep their state when categories are reordered; for ids [7, null]
                // the keys are 7 and 1.
                HorizontalPager(
                    count = itemsCount,
                    modifier = Modifier.fillMaxSize(),
                    state = pagerState,
                    key = { position ->
                        (viewModels.getOrNull(position) ?: viewModels.last()).category.id ?: position
                    },
                ) { position ->
                    TabPage(category = position)
                }
            }
            PullRefreshIndicator(
                refreshing = isFetchingCategories,
                state = pullRefreshState,
            )
            // Waiting for isFetchingCategories to be false keeps the empty view hidden during a
            // load that has not returned yet.
            if (!isFetchingCategories && viewModels.isEmpty()) {
                ZMLazyListEmptyView()
            }
        }
    }

    @Composable
    private fun TabPage(category: Int) {
        // getOrNull draws nothing for a page index outside the current list instead of throwing.
        viewModels.getOrNull(category)?.let {
            DealsListPage(viewModel = it)
        }
    }
}
