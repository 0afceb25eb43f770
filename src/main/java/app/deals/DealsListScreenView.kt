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
import components.AdvertisingTopBar
import components.AlertView
import components.BackButton
import components.GenericNoContentError
import components.NotificationsButton
import components.OnLifecycleEvent
import components.PagerTabRow
import components.TabItem
import app.core.AlertDialog
import app.core.AppConfig
import nl.fentevex.base.R
import nl.fentevex.base.screens.base.ComposeHostScreen
import theme.ComponentsPreview

/** Full-screen host for deals category tabs and pagers. */
@OptIn(ExperimentalMaterialApi::class, ExperimentalPagerApi::class)
class DealsListScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Assign a new list to trigger recomposition; tabs and pages follow it by index.
     */
    var viewModels by mutableStateOf<List<CategoryViewModel>>(listOf())
    var onRequestDataUpdate: () -> Unit = {}
    var showBackButton by mutableStateOf(false)
    var onBackButtonClicked: () -> Unit = {}
    var onNotificationsActionClicked: () -> Unit = {}
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    var isFetchingCategories by mutableStateOf(false)
    /**
     * The tab row and the pager share this state, so selecting a tab and swiping stay in step.
     */
    val pagerState = PagerState()

    val currentPage: Int
        get() = pagerState.currentPage

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent {
            ComponentsPreview {
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        TopBar()
                        ContentView()
                    }
                    // The alert is drawn inside the Box after the column, so it sits on top of the
                    // content.
                    if (alertHandler?.isVisible == true) {
                        AlertView(alertHandler!!)
                    }
                }
            }
        }
    }

    @Composable
    private fun TopBar() {
        // Refreshed every time the lifecycle reaches ON_START
        var loggedIn by remember { mutableStateOf(AppConfig.base.getUser()) }
        OnLifecycleEvent { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                loggedIn = AppConfig.base.getUser()
            }
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            AdvertisingTopBar(
                titleComposable = { Text(text = stringResource(R.string.deals)) },
                actionComposable = when {
                    // The back button takes precedence over notifications; with neither, the bar
                    // has no action.
                    showBackButton -> ({ BackButton { onBackButtonClicked() } })
                    loggedIn -> ({ NotificationsButton { onNotificationsActionClicked() } })
                    else -> null
                },
                showShadow = false,
            )
            // derivedStateOf reads viewModels, so the tabs are rebuilt only when that list is
            // replaced, and remember keeps the same derived state across recompositions.
            val tabs = remember { derivedStateOf { buildTabs() } }
            if (readTabs(tabs).isNotEmpty()) {
                PagerTabRow(
                    value = readTabs(tabs),
                    modifier = Modifier.fillMaxWidth(),
                    state = pagerState,
                )
            }
        }
    }

    private fun readTabs(tabs: State<List<TabItem>>): List<TabItem> = tabs.value

    private fun buildTabs(): List<TabItem> = viewModels.map { TabItem(it.category.name) }

    @Composable
    private fun ContentView() {
        val itemsCount = viewModels.size
        // Pulling calls onRequestDataUpdate; the indicator stays up while isFetchingCategories is
        // true, so the caller must set it back to false.
        val pullRefreshState = rememberPullRefreshState(
            refreshing = isFetchingCategories,
            onRefresh = onRequestDataUpdate,
        )
        Box(
            modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState),
            contentAlignment = Alignment.TopCenter,
        ) {
            if (viewModels.isNotEmpty()) {
                // The key falls back to the last category when a position is past the end of the
                // list, so a key is still produced; the isNotEmpty check above ensures last() has
                // an element.
                HorizontalPager(
                    count = itemsCount,
                    modifier = Modifier.fillMaxSize(),
                    state = pagerState,
                    key = { position ->
                        (viewModels.getOrNull(position) ?: viewModels.last()).category.id
                    },
                ) { position ->
                    TabPage(category = position)
                }
            }
            PullRefreshIndicator(
                refreshing = isFetchingCategories,
                state = pullRefreshState,
            )
            // The empty-state error waits until fetching is over, so an empty list during loading
            // shows only the refresh indicator.
            if (!isFetchingCategories && viewModels.isEmpty()) {
                GenericNoContentError()
            }
        }
    }

    @Composable
    private fun TabPage(category: Int) {
        // A page index outside the list renders nothing instead of throwing.
        viewModels.getOrNull(category)?.let {
            CategoryView(viewModel = it)
        }
    }
}
