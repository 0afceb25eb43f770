/*
 * Hosts a set of pages in a swipeable pager inside a Compose view, and shows a top tab bar only
 * when there are at least two pages. The init block gives the view full-size layout params, calls
 * setupView, then sets content that draws the subclass body, tab bar, pager, footer, loader and
 * optional alert, with overlays on top. Each page change goes through handlePageChange to
 * updatePageOverlays, which marks the current tab active, enters it and pauses the page that was
 * left. Focus is cleared on every page switch, and subclasses can block swiping while the keyboard
 * is open.
 */
package app.screens.base

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.ui.compose.alertFromHandler
import app.ui.compose.LoaderOverlay
import app.ui.compose.StateChangeEffect
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.ZMTopTabBar
import ui.theme.AppTheme
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import nl.fentevex.base.screens.base.ComposeHostScreen

/**
 * True while the tab bar is shown, so a page draws only its content and leaves the header to the
 * screen.
 */
val LocalShowTabBar = compositionLocalOf { false }

@OptIn(ExperimentalLayoutApi::class, ExperimentalPagerApi::class)
abstract class BaseTabbedScreenView(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    initialTabIndex: Int
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * A snapshot state list, so adding or removing tabs recomposes the pager and the tab bar.
     */
    val tabs = mutableStateListOf<BaseScreen2>()
    /**
     * Negative start indices are clamped, so -1 opens on page 0.
     */
    val tabPagerState = PagerState(initialTabIndex.coerceAtLeast(0))
    /**
     * With zero or one tab the bar stays hidden, and it appears once a second tab is added.
     */
    val showTabBar: Boolean by derivedStateOf { tabs.size >= 2 }
    var loadingInOverlay: Boolean by mutableStateOf(false)
    var alertHandler: AlertDialog? by mutableStateOf(null)
    var userScrollEnabled: Boolean by mutableStateOf(true)

    /**
     * Subclasses set this to true to have swiping between tabs disabled while the soft keyboard is
     * visible.
     */
    open val blockUserScrollBetweenTabsWhenKeyboardIsOpen: Boolean = false

    val currentPage: Int
        get() = tabPagerState.currentPage

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            CompositionLocalProvider(LocalShowTabBar provides showTabBar) {
                AppTheme {
                    Box(modifier = Modifier.fillMaxSize()) {
                        renderScreenContent()
                        renderOverlays()
                    }
                }
            }

            // Drop the keyboard focus whenever another page becomes current.
            val focusManager = LocalFocusManager.current
            StateChangeEffect(currentPage) {
                focusManager.clearFocus()
            }

            // Each change in keyboard visibility rewrites userScrollEnabled: opening the keyboard
            // sets it to false, and closing it sets it back to true.
            if (blockUserScrollBetweenTabsWhenKeyboardIsOpen) {
                val keyboardVisible = WindowInsets.isImeVisible
                LaunchedEffect(keyboardVisible) {
                    userScrollEnabled = !keyboardVisible
                }
            }
        }
    }

    @Composable
    private fun handlePageChange() {
        val currentPage by remember { derivedStateOf { tabPagerState.currentPage } }
        // -1 stands for no page shown yet, and getOrNull(-1) gives null, so the first run pauses
        // nothing.
        var previousPage by remember { mutableIntStateOf(-1) }
        StateChangeEffect(currentPage, tabs.toList()) {
            updatePageOverlays(currentPage, previousPage)
            // Updated only after the call, so updatePageOverlays still receives the page being
            // left.
            previousPage = currentPage
        }
    }

    // Activates the tab on the current page and pauses the one that was left.
    private fun updatePageOverlays(currentPage: Int, previousPage: Int) {
        val currentTab = tabs.getOrNull(currentPage)
        // At most one tab ends up active, and none when the index is out of range, as with an
        // empty list.
        tabs.forEach { it.active = (it == currentTab) }
        currentTab?.onEnter()

        // When the effect runs again on the same page, such as after the tab list changes, that
        // page is not paused.
        if (previousPage != currentPage) {
            tabs.getOrNull(previousPage)?.onPause()
        }
    }

    /**
     * Sends onEnter to the current tab again without touching the active flags or pausing any tab.
     */
    fun notifyCurrentPageShown() {
        tabs.getOrNull(currentPage)?.onEnter()
    }

    @Composable
    open fun renderFooter() {
    }

    @Composable
    open fun BoxScope.renderOverlays() {
    }

    @Composable
    open fun renderScreenContent() {
        Column(modifier = Modifier.fillMaxSize()) {
            renderBody()
            if (showTabBar) {
                renderTabBar()
            }
            // A weight of 1 gives the pager all the height left after the body, tab bar and
            // footer.
            renderTabs(Modifier.weight(1f).fillMaxWidth())
            renderFooter()
        }
        LoaderOverlay(loadingInOverlay)
        if (alertHandler?.isShowing == true) {
            // The force unwrap relies on the non-null check just above it.
            alertFromHandler(alertHandler!!)
        }
    }

    @Composable
    open fun renderTabBar() {
        val context = LocalContext.current
        // Titles are rebuilt only when a copy of the tab list differs from the last one, and each
        // tab's title is read with the current context.
        val titles = remember(tabs.toList()) { tabs.map { tab -> ZMTopTabBarItem(tab.getTitle(context)) } }
        ZMTopTabBar(items = titles, pagerState = tabPagerState)
    }

    @Composable
    fun renderTabs(modifier: Modifier = Modifier) {
        // Called here, so page tracking runs only while the pager is composed.
        handlePageChange()
        HorizontalPager(
            count = tabs.size,
            modifier = modifier,
            state = tabPagerState,
            key = { it },
            userScrollEnabled = userScrollEnabled
        ) { page ->
            val tab = remember(tabs.toList(), page) { tabs.getOrNull(page) }
            tab?.createContent()?.Content()
        }
    }

    @Composable
    abstract fun renderBody()
}
