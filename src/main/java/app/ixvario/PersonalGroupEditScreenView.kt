/*
 * Hosts a Compose screen for editing personal groups. When the current user's manager config
 * enables change requests, it also shows a second tab listing change requests. The init block
 * builds the whole UI once: an app bar, then either a tab bar with a horizontal pager or the edit
 * view alone, followed by loader overlays and an optional alert. Page switches are read from the
 * shared pager state and passed to both view models and to onPageChanged. The owner sets
 * onPageChanged and onBackButtonClicked, which default to doing nothing.
 */
package app.ixvario

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.ixvario.changerequests.ChangeRequestsList
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import app.ui.compose.ZMTopTabBar
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.StateChangeEffect
import app.ui.compose.topAppBarAndStatusBar
import app.core.AppConfig
import app.groupedit.PersonalGroupsController
import app.groupedit.PersonalGroupEditView
import ixvario.UserChangeSync
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.stateChangeEffect

@OptIn(ExperimentalLayoutApi::class, ExperimentalPagerApi::class)
class PersonalGroupEditScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val editPageViewModel: PersonalGroupsController,
    private val groupRequestsViewModel: UserChangeSync,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * These indices must match the order of the tab titles list below, where the edit title comes
     * first and the change requests title second.
     */
    val changeRequestsTabIndex = 1
    val editPageTabIndex = 0

    /**
     * Called with the new page index each time the page changes, after both view models have been
     * updated.
     */
    var onPageChanged: (Int) -> Unit = {}
    var onBackButtonClicked: () -> Unit = {}

    /**
     * Read once at construction, so a later settings change does not switch this instance between
     * the pager and the single edit view.
     */
    private val tabPagerEnabled = AppConfig.currentUserSettings.managerConfig.ixvarioItemUserChangeRequestsEnabled
    /**
     * Starts on the edit page and is shared by the tab bar and the pager, so tapping a tab and
     * swiping move the same state.
     */
    val tabPagerState = PagerState(editPageTabIndex)

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // setupView is given the view before setContent runs.
        setupView(composeView)

        composeView.setContent {
            AppTheme {
                val focusManager = LocalFocusManager.current
                val isKeyboardVisible = WindowInsets.isImeVisible
                // Drop focus once the keyboard has been hidden
                LaunchedEffect(isKeyboardVisible) {
                    if (isKeyboardVisible.not()) {
                        focusManager.clearFocus()
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    appBarAndStatusBar(title = {})
                    // With the pager disabled, handlePageChange is never composed, so this screen
                    // never sets the processing or syncing flags and never calls onPageChanged.
                    if (isTabPagerEnabled()) {
                        handlePageChange()
                        val items = listOf(
                            stringResource(StringIds.editPageTabTitle),
                            stringResource(StringIds.changeRequestsTabTitle),
                        )
                        ZMTopTabBar(
                            items = items.map { ZMTopTabBarItem(it) },
                            pagerState = tabPagerState,
                        )
                        HorizontalPager(
                            count = items.size,
                            modifier = Modifier
                                .fillMaxSize(),
                            state = tabPagerState,
                            key = { index -> index },
                        ) { index ->
                            when (index) {
                                editPageTabIndex -> PersonalGroupEditView(viewModel = editPageViewModel)
                                changeRequestsTabIndex -> ChangeRequestsList(viewModel = groupRequestsViewModel)
                            }
                        }
                    } else {
                        PersonalGroupEditView(viewModel = editPageViewModel)
                    }
                }
                // The overlays and the alert are placed after the Column, so they draw over the
                // page content.
                loader()
                // The alert shows only while a dialog exists and reports itself as visible.
                if (editPageViewModel.dialog?.isVisible == true) {
                    alertFromHandler(editPageViewModel.dialog!!)
                }
            }
        }
    }

    @Composable
    private fun appBarAndStatusBar(
        modifier: Modifier = Modifier,
        title: @Composable () -> Unit = {},
    ) {
        topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = {
                backButton(
                    onClick = remember(this) { { onBackButtonClicked() } },
                )
            },
            statusBarVisible = true,
        )
    }

    @Composable
    private fun handlePageChange() {
        // Despite its name, this holds the current page index, and derivedStateOf limits updates
        // to actual page changes.
        val shouldFetchData by remember { derivedStateOf { tabPagerState.currentPage } }
        val focusManager = LocalFocusManager.current
        // Keyed on the page index. Moving to page 1 sets isProcessing to false and syncing to
        // true, and moving back to page 0 reverses both.
        stateChangeEffect(shouldFetchData) {
            focusManager.clearFocus()
            editPageViewModel.isProcessing = shouldFetchData == editPageTabIndex
            groupRequestsViewModel.setSyncing(shouldFetchData == changeRequestsTabIndex)
            onPageChanged(shouldFetchData)
        }
    }

    @Composable
    private fun loader() {
        // The saving overlay uses a white background. The fetching overlay is declared second, so
        // it draws on top when both are active.
        animatedLoaderOverlay(
            isLoading = editPageViewModel.isSaving,
            backgroundColor = Color.White,
        )
        animatedLoaderOverlay(
            isLoading = editPageViewModel.isFetching,
        )
    }

    fun isTabPagerEnabled(): Boolean = tabPagerEnabled

    /**
     * With the pager disabled this returns 0, the edit page index, whatever the pager state holds.
     */
    fun getCurrentPage(): Int = if (tabPagerEnabled) tabPagerState.currentPage else editPageTabIndex
}
