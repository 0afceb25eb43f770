/*
 * Hosts a Compose detail screen inside a view-based screen, choosing between a single information
 * page and a two-tab pager (information and bulletins) from one user setting read at construction.
 * The init block sizes the compose view, passes the mode to the members view model, then installs
 * content that places the top bar and pages in a Box or a Column. content draws the top bar, whose
 * opacity follows the information page's scroll, and then the pages. handlePageChange reports the
 * pager's page to the owner and toggles flags on both view models on each pass.
 */
package app.ixvario.detail

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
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
import androidx.lifecycle.LifecycleOwner
import app.bulletin2.BulletinItemListPage
import app.bulletin.BulletinViewModel
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import app.core.AlertDialog
import core.AppConfig
import app.core.AppDimens
import app.main.Icons
import app.ui.compose.ZMIcon
import ixvario.detail.information.IxvarioDetailScreenInformationPage
import ixvario.detail.information.MembersViewModel
import nl.fentevex.base.screens.base.ComposeHostScreen
import resources.R
import ui.theme.AppTheme
import ui.theme.provideTheme
import app.ui.compose.ZMTopTabBar
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.core.AlertHandler
import app.ui.compose.backButton

@OptIn(ExperimentalPagerApi::class)
class IxvarioDetailScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    val informationPageViewModel: MembersViewModel,
    val bulletinPageViewModel: BulletinViewModel
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Compose state, so assigning this or alertHandler recomposes the screen and adds or removes
     * the back button or alert.
     */
    var showBackButton by mutableStateOf(true)
    var alertHandler by mutableStateOf<AlertHandler?>(null)
    /**
     * Plain callbacks rather than state; they default to no-ops until the owner assigns them.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onPageChanged: (Int) -> Unit = {}

    /**
     * Read once when the screen is built, so later changes to the setting do not switch modes on
     * an existing screen.
     */
    private val animationsDisabled = AppConfig.currentUserSettings.bulletinMessageOwnersEnabled

    /**
     * The tab pager only appears when items have bulletins. Otherwise just the information
     * page is shown.
     */
    private val informationOnly = !animationsDisabled

    /**
     * Shared by ZMTopTabBar and HorizontalPager, so both read the same current page.
     */
    val tabPagerState = PagerState()
    /**
     * These indices must match the order of the tabs list built in content.
     */
    val informationTabIndex = 0
    val bulletinTabIndex = 1

    val currentPage: Int
        get() {
            return tabPagerState.currentPage
        }

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        // Set filtering
        informationPageViewModel.filtering = informationOnly

        composeView.setContent {
            provideTheme {
                if (informationOnly) {
                    // With a description or more content available, a Box stacks the top bar and
                    // page in the same space; otherwise a Column places the page below the bar.
                    if (informationPageViewModel.description?.isNotEmpty() == true || informationPageViewModel.moreAvailable) {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            content(true)
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            content(false)
                        }
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        content(false)
                    }
                }
                // Overlay alert within same view
                if (alertHandler?.isVisible == true) {
                    // The !! is needed because a mutable delegated property cannot be smart-cast
                    // after the null check.
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    fun content(showInformation: Boolean) {

        // Used as the top bar's background alpha, from 0 (transparent) to 1 (opaque).
        val appBarShadow: Float
        if (showInformation) {
            // Both sizes are 0 until laid out (viewport is filled by the top bar's onSizeChanged
            // below), so the bar stays transparent until then.
            if (informationPageViewModel.headerSize.height > 0 && informationPageViewModel.viewport.value.height > 0) {
                // Scroll divided by header height minus bar height, capped at 1: header 600, bar
                // 200, scrollFraction 100 gives 100 / 400 = 0.25.
                appBarShadow = (informationPageViewModel.scrollFraction / (informationPageViewModel.headerSize.height.toFloat() - informationPageViewModel.viewport.value.height)).coerceAtMost(
                    1f)
            } else {
                appBarShadow = 0f
            }
        } else {
            // Without the overlapping header the bar is always fully opaque.
            appBarShadow = 1f
        }

        // Top Bar with optional shadow
        topAppBarAndStatusBarWithPartShadow(
            backgroundColor = AppTheme.colors.topBar.copy(alpha = appBarShadow),
            modifier = Modifier.onSizeChanged { informationPageViewModel.viewport.value = it },
            navigationIcon = if (showBackButton) {
                {
                    // The lambda is read at click time, so an onBackButtonClicked assigned later
                    // is still used.
                    backButton(onClick = { onBackButtonClicked() })
                }
            } else {
                null
            },
            shadowAlpha = if (animationsDisabled) 0f else appBarShadow
        )

        // Runs on every composition of content, including single-page mode, where the pager is
        // never shown.
        handlePageChange()

        if (informationOnly) {
            IxvarioDetailScreenInformationPage(informationPageViewModel, showInformation)
        } else {
            val tabs = listOf(
                stringResource(R.string.tab_information),
                stringResource(R.string.tab_bulletin)
            )
            ZMTopTabBar(
                items = tabs.map { ZMTopTabBarItem(it) },
                pagerState = tabPagerState
            )
            // Keys are the page indices, so each page keeps its identity while the user swipes.
            HorizontalPager(
                count = tabs.size,
                modifier = Modifier.fillMaxWidth(),
                state = tabPagerState,
                key = { it }
            ) { pageIndex ->
                when (pageIndex) {
                    informationTabIndex -> IxvarioDetailScreenInformationPage(
                        informationPageViewModel,
                        showInformation
                    )

                    bulletinTabIndex -> Box {
                        BulletinItemListPage(
                            bulletinPageViewModel,
                        )
                        // posts a bulletin as this item, as the bulletin board's add button does
                        FloatingActionButton(
                            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(AppDimens.horizontalPadding),
                            onClick = { bulletinPageViewModel.sectionAction() },
                            shape = CircleShape,
                            containerColor = AppTheme.colors.primary,
                        ) {
                            ZMIcon(drawableResId = Icons.add, tintColor = AppTheme.colors.onPrimary)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun handlePageChange() {

        // derivedStateOf makes this read follow tabPagerState.currentPage, so a page change
        // recomposes this function.
        val currentPage by remember {
            derivedStateOf {
                tabPagerState.currentPage
            }
        }

        // Called on every recomposition of this function, so the owner may receive the same page
        // more than once.
        onPageChanged(currentPage)

        val focusManager = LocalFocusManager.current
        // Clears focus on every pass, which dismisses any focused input, such as the keyboard,
        // when the page changes.
        focusManager.clearFocus()

        // Exactly one of these two flags is true for pages 0 and 1. In single-page mode the pager
        // stays on page 0, so showAlert stays true and isLoading stays false.
        informationPageViewModel.showAlert = currentPage == informationTabIndex
        bulletinPageViewModel.isLoading = currentPage == bulletinTabIndex
    }
}
