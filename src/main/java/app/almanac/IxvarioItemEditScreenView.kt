/*
 * Shows an item edit screen inside a Compose view. When the manager config enables user change
 * requests, the screen splits into two pager tabs: the edit page and the change request list. The
 * constructor sets the content once. That content is the theme, the tabbed or single layout, a
 * loading overlay driven by both view models, and the edit page's alert. With tabs on, a
 * page-change effect clears focus, tells each view model whether its page is current and reports
 * the index through onPageChanged. The app bar background fades in as the edit page scrolls.
 */
package app.almanac

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import app.ixvario.changerequests.ChangeRequestsList
import app.main.StringIds
import app.ui.compose.ZMTopTabBar
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.stateChangeEffect
import app.ui.compose.topAppBarAndStatusBar
import ixvario.edit.item.IxvarioItemEditPageView
import ixvario.edit.item.IxvarioItemViewModel
import ixvario.edit.item.ChangeRequestsLoader
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme
import app.config.AppConfig
import kotlin.math.min

class IxvarioItemEditScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    val editPageViewModel: IxvarioItemViewModel,
    val changeRequestsViewModel: ChangeRequestsLoader,
    startAtChangeRequestList: Boolean,

    ) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * These indices must match the order of the pager pages and of the titles list built in
     * renderContent.
     */
    val editPageTabIndex = 0
    val changeRequestsTabIndex = 1

    /**
     * Read once at construction, so a later change to the setting does not affect a screen that
     * already exists.
     */
    val tabsEnabled = AppConfig.currentUserSettings.managerConfig.ixvarioItemUserChangeRequestsEnabled
    /**
     * Both callbacks do nothing until the owner assigns them.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onPageChanged: (pageIndex: Int) -> Unit = { }

    /**
     * The screen opens on the change request list only if both flags are true. For example,
     * startAtChangeRequestList true with tabsEnabled false starts on page 0.
     */
    val tabPagerState =
        PagerState(currentPage = if (startAtChangeRequestList && tabsEnabled) changeRequestsTabIndex else editPageTabIndex)

    /**
     * With tabs off, this always reports the edit page, whatever the pager state holds.
     */
    val currentPage: Int
        get() = if (tabsEnabled) tabPagerState.currentPage else editPageTabIndex

    init {
        composeView.apply {
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setupView(this)
            setContent {
                provideTheme {

                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // Both branches render the same content. The Column stacks the app bar,
                        // tab bar and pager from top to bottom, while the Box layers the app bar
                        // and edit page at top-start.
                        when (tabsEnabled) {
                            true -> Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                renderContent()
                            }

                            else -> Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                renderContent()
                            }
                        }

                        // The overlay shows while the edit page is uploading or the change request
                        // loader is busy.
                        animatedLoaderOverlay(

                            isLoading = editPageViewModel.getIsUploading() ||
                                    changeRequestsViewModel.isBusy
                        )
                        // The change requests page shows its own dialog (ChangeRequestsList).
                        val alert = editPageViewModel.getAlert()
                        // A null or hidden alert shows nothing.
                        if (alert?.isVisible == true) {
                            alertFromHandler(alert)
                        }

                        clearFocusIfKeyboardCloses()
                    }
                }
            }

        }
    }


    @Composable
    private fun HandlePageChangedEffect() {
        // Derived state lets the effect below react only when the page index changes, not on every
        // pager scroll frame.
        val currentPage by remember { derivedStateOf { tabPagerState.currentPage } }

        val focusManager = LocalFocusManager.current

        // Keyed on the page index. It clears focus so the keyboard does not carry over between
        // tabs, then passes each view model whether its own page is now current.
        stateChangeEffect(key = currentPage) {
            focusManager.clearFocus()

            editPageViewModel.setBusy(currentPage == editPageTabIndex)
            changeRequestsViewModel.setLoading(currentPage == changeRequestsTabIndex)

            onPageChanged(currentPage)
        }

    }


    @Composable
    fun renderContent() {
        renderAppBar()

        if (tabsEnabled) {

            HandlePageChangedEffect()

            val titles = listOf(
                stringResource(StringIds.string_title_event),
                stringResource(StringIds.string_title_changes_container)
            )
            ZMTopTabBar(
                items = titles.map { ZMTopTabBarItem(it) },
                pagerState = tabPagerState
            )

            HorizontalPager(
                count = titles.size,
                state = tabPagerState,
                modifier = Modifier.fillMaxSize(),
                key = { index: Int -> index }
            ) { page: Int ->
                when (page) {

                    editPageTabIndex -> {
                        IxvarioItemEditPageView(
                            viewModel = editPageViewModel,
                        )
                    }

                    changeRequestsTabIndex -> {
                        ChangeRequestsList(
                            viewModel = changeRequestsViewModel,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }

        } else {
            IxvarioItemEditPageView(
                viewModel = editPageViewModel,
            )
        }
    }


    @Composable
    fun renderAppBar() {

        // Holds the last measured app bar size. It starts at zero until onSizeChanged first fires.
        var updateInterval: IntSize by remember { mutableStateOf(IntSize.Zero) }

        val scrollOffset by remember {
            // Gap between the height stored on the view model and the height measured here. For
            // example, 300 minus 100 gives 200 pixels of scroll over which the bar fades.
            derivedStateOf { editPageViewModel.updateInterval.height - updateInterval.height }
        }

        val scrollCount by remember {
            derivedStateOf { editPageViewModel.getScrollPosition().firstVisibleItemIndex }
        }

        val progress by remember {
            derivedStateOf {
                // Alpha for the bar background. It is opaque when tabs are on, transparent when
                // the gap is zero or negative, and opaque once the list has scrolled past its
                // first item. Otherwise it is the first item's offset divided by the gap, capped
                // at 1; for example, 50 / 200 gives 0.25.
                when {
                    tabsEnabled -> 1f

                    scrollOffset <= 0 -> 0f
                    scrollCount > 0 -> 1f
                    else -> min(1f, editPageViewModel.getScrollPosition().firstVisibleItemScrollOffset.toFloat() / scrollOffset).toFloat()
                }
            }

        }

        // The status bar shows only when tabs are off and the bar is fully opaque.
        val isVisible by remember {
            derivedStateOf {
                when {
                    tabsEnabled -> false
                    else -> progress == 1f
                }
            }
        }
        topAppBarAndStatusBar(
            modifier = Modifier.fillMaxWidth().onSizeChanged { size ->
                updateInterval = size
                // Also stores the size on the view model, which is the other operand of the
                // scrollOffset subtraction.
                editPageViewModel.updateInterval = size
            },
            navigationIcon = {

                backButton {
                    // Back presses go to the assignable callback, which does nothing by default.
                    onBackButtonClicked()
                }
            },
            backgroundColor = AppTheme.colors.background.copy(alpha = progress),
            statusBarVisible = isVisible
        )
    }

}
