/*
 * Hosts a Compose screen that shows one dating match's profile inside a view-based screen. It has
 * a top bar with the match's name, a back button and a menu, a swipe-to-refresh scrolling body,
 * and a footer button. The host sets the observable properties, each backed by Compose snapshot
 * state, so assigning them from outside recomposes the UI. User actions leave the screen only
 * through the callback lambdas, which start as no-ops. The content is set once in the initializer,
 * and the click lambdas read the callback properties when the click happens, so callbacks
 * reassigned later still take effect.
 */
package app.dating.matchdetail

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.Dimens
import app.main.StringIds
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationMoreMenuButton
import app.ui.compose.ZMButton
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.compose.extensions.footerButton
import app.compose.extensions.screenContentPadding
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import dating.DatingProfile
import dating.DatingProfileCoreView
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

class DrasaLixDetailScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Each callback is looked up inside a click lambda when the click happens, so the host may
     * assign it any time after construction.
     */
    var onBackButtonClicked: () -> Unit = ::noopBackClick
    var onGoToUserProfile: () -> Unit = ::noopGoToProfileClick
    var onRefreshProfile: () -> Unit = ::noopRefreshClick
    /**
     * Receives the image identifier string passed up by DatingProfileCoreView.
     */
    var onDatingProfileImageClicked: (String) -> Unit = ::noopImageClick
    var onDeleteMatchClicked: () -> Unit = ::noopDeleteClick
    var onReportMatchClicked: () -> Unit = ::noopReportClick

    /**
     * Reading the public property during composition subscribes the UI to this state, so setting
     * it from outside triggers recomposition; the other three state pairs below follow the same
     * pattern.
     */
    private var alertHandlerState by mutableStateOf<AlertDialog?>(null)
    var alertHandler: AlertDialog?
        get() = alertHandlerState
        set(value) { alertHandlerState = value }

    /**
     * While null, the title and the report label use an empty name and the scrolling body stays
     * empty.
     */
    private var datingProfileState by mutableStateOf<DatingProfile?>(null)
    var datingProfile: DatingProfile?
        get() = datingProfileState
        set(value) { datingProfileState = value }

    /**
     * Passed to rememberSwipeRefreshState on each recomposition, so the refresh indicator shows
     * while this is true.
     */
    private var isRefreshingState by mutableStateOf(false)
    var isRefreshing: Boolean
        get() = isRefreshingState
        set(value) { isRefreshingState = value }

    private var loadingInOverlayState by mutableStateOf(false)
    var isLoadingInOverlay: Boolean
        get() = loadingInOverlayState
        set(value) { loadingInOverlayState = value }

    init {
        // Fills the parent in both directions so the weighted refresh area and the footer lay out
        // against the full screen size.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        setupView(composeView)

        composeView.setContent {
            provideTheme {
                // One scroll state is shared by the body column and the top bar: a scroll value of
                // 1 or more shows the status bar, and 0 hides it.
                val scrollState = rememberScrollState(0)
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ZMTopAppBarAndStatusBar(
                        title = {
                            val titleTxt = datingProfile?.name ?: ""
                            Text(titleTxt)
                        },
                        navigationIcon = {
                            NavigationBackButton(
                                onClick = { onBackButtonClicked() })
                        },
                        actions = {
                            val labelDeleteMatch = stringResource(StringIds.deleteMatch)
                            val name = datingProfile?.name ?: ""
                            val labelReportMatch = stringResource(StringIds.reportMatch, name)
                            NavigationMoreMenuButton(
                                items = listOf(
                                    labelDeleteMatch to { onDeleteMatchClicked() },
                                    labelReportMatch to { onReportMatchClicked() },
                                )
                            )
                        },
                        statusBarVisible = scrollState.value > 0
                    )

                    SwipeRefresh(
                        modifier = Modifier.weight(1f),
                        state = rememberSwipeRefreshState(isRefreshing),
                        onRefresh = { onRefreshProfile() },
                        swipeEnabled = true
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppTheme.colors.background)
                                .screenContentPadding()
                                .verticalScroll(scrollState),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            datingProfile?.let { profile ->
                                DatingProfileCoreView(
                                    Modifier.padding(bottom = Dimens.bottomContentPadding),
                                    profile,
                                    { onDatingProfileImageClicked(it) }
                                )
                            }
                        }
                    }
                    Footer()
                }

                // Drawn after the column inside the theme, so the overlay lies over the content
                // while the flag is true.
                animatedLoaderOverlay(loadingInOverlayState)

                // The dialog is composed only when a handler is set and it reports isShowing; the
                // non-null assertion relies on this check reading the same state in the same
                // composition.
                if (alertHandler?.isShowing == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun Footer(){
        val modifier = Modifier.footerButton()
        // Forwards the click to onGoToUserProfile; the label comes from a fixed string resource,
        // not from the profile.
        ZMButton(onClick = { onGoToUserProfile() }, modifier = modifier) {
            Text(stringResource(StringIds.buttonLabel))
        }
    }

    /**
     * Defaults used until the host assigns callbacks, so an early click or refresh does nothing;
     * the image default ignores its identifier.
     */
    private fun noopBackClick() {}
    private fun noopGoToProfileClick() {}
    private fun noopRefreshClick() {}
    private fun noopImageClick(imageId: String) {}
    private fun noopDeleteClick() {}
    private fun noopReportClick() {}
}
