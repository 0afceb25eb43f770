/*
 * Hosts a Compose screen that shows map images in a horizontal pager, one page per entry in
 * mapItems, under a top app bar and a scrollable tab bar of their titles. Callers drive the screen
 * by changing mapItems, isLoading, showBackButton and alertHandler, which are all snapshot state,
 * so each change recomposes the UI. One PagerState is shared by the pager and the tab bar, so
 * swiping and tapping tabs stay in step. One zoom state is shared by every page: it is reset
 * whenever the page changes, and swiping is blocked while the image is zoomed in.
 */
package app.map

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import app.ui.compose.OnLocalLifecycleEvent
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.ZMTopTabBarScrollable
import components.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.LoaderOverlay
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.StateChangeEffect
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.core.AlertDialog
import app.core.AppConfig
import app.compose.extensions.ZoomAndPanState
import app.compose.extensions.rememberZoomAndPanState
import app.compose.extensions.zoomAndPan
import app.session.UserSession
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton

class MapScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * When true, the back button takes the navigation slot and the notifications button is not
     * shown, even for a logged-in user.
     */
    var showBackButton by mutableStateOf(true)

    // Invoked when the back button is clicked
    var onBackButtonClicked: () -> Unit = {}

    // Invoked when the notifications action is clicked
    var onNotificationsActionClicked: () -> Unit = {}

    /**
     * Owned by this screen and passed to both HorizontalPager and ZMTopTabBarScrollable, so both
     * read and move the same page index, starting at 0.
     */
    private val pagerState = PagerState(0)

    /**
     * Page i of the pager and tab i of the tab bar both come from element i, so changing this list
     * changes the page count and the tab titles together.
     */
    val mapItems = mutableStateListOf<MapItem>()

    /**
     * Reads the pager directly, so it is 0 before any item is added and while the list is empty.
     */
    val currentPage: Int
        get() = pagerState.currentPage

    /**
     * While true, animatedLoaderOverlay covers the whole screen above the pager and the top bar.
     */
    var isLoading by mutableStateOf(false)
    /**
     * The alert is drawn only while this is non-null and its isVisible flag is true.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)

    init {
        // Initialize layout
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        super.setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Placed first in the Column, so the map Box below it fills only the height
                    // that remains.
                    showTopBar()

                    // Create a zoom state for pinch to zoom
                    val zoomState = rememberZoomAndPanState()

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(AppTheme.colors.background),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Needed because zoomState is shared by every page; without it, a new page
                        // would open at the old page's scale.
                        handlePageChange(zoomState)

                        // Paging is only possible while not zoomed in
                        HorizontalPager(
                            count = mapItems.size,
                            modifier = Modifier
                                .clip(RectangleShape)
                                .zoomAndPan(zoomState, rotationEnabled = false)
                                .fillMaxSize(),
                            state = pagerState,
                            userScrollEnabled = zoomState.scale <= 1f
                        ) { page ->
                            showImageZoom(mapItems[page], zoomState)
                        }
                    }
                }

                // Fill entire screen with loader if busy
                animatedLoaderOverlay(isLoading)

                // Show the handler's alert when visible
                val currentAlert = alertHandler
                if (currentAlert != null) {
                    if (currentAlert.isVisible) {
                        alertFromHandler(currentAlert)
                    }
                }
            }
        }
    }

    //region Handle page change
    @Composable
    private fun handlePageChange(zoomState: ZoomAndPanState) {
        // Reset zoom when page changes
        val currentPage by remember {
            // Derived state makes a change only when the page index itself changes, not on every
            // scroll step of the pager.
            derivedStateOf {
                pagerState.currentPage
            }
        }
        StateChangeEffect(currentPage) {
            // This also lets the user swipe again after a page change, because userScrollEnabled
            // is true only while the scale is at most 1.
            zoomState.reset()
        }
    }
    //endregion Handle page change

    @Composable
    private fun showImageZoom(
        mapItem: MapItem, zoomState: ZoomAndPanState
    ) {
        // Load the map image
        val painterState = rememberAsyncImagePainter(model = mapItem.imageUrl)
        // The painter state is read once here, and the when below branches on that single
        // snapshot.
        val painterStateObj = painterState.state

        // Pass the image size to the zoom state once loaded
        when (painterStateObj) {
            is AsyncImagePainter.State.Error -> {}
            // Empty is an object rather than a class, so it is matched by equality instead of by
            // is.
            AsyncImagePainter.State.Empty -> {}
            is AsyncImagePainter.State.Loading -> {
                // Shows a white loader while the image downloads; the Error and Empty states add
                // nothing.
                LoaderOverlay(backgroundColor = Color.White)
            }

            is AsyncImagePainter.State.Success -> {
                // Runs on every recomposition in the Success state and passes the loaded image's
                // intrinsic size to the shared zoom state.
                zoomState.setImageSize(painterState.intrinsicSize)
            }
        }

        // Show the map image
        Image(
            painter = painterState,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
        )
    }

    //region TopBar
    // Show the top bar
    @Composable
    private fun showTopBar() {
        // Despite its name, this holds the login status. It is read at first composition and read
        // again on each ON_START, so a login made on another screen shows the notifications button
        // once this screen starts again.
        val appConfigInitializedState =
            remember { mutableStateOf(UserSession.isLoggedIn()) }
        OnLocalLifecycleEvent { _, event ->
            when (event) {
                // Update variable, triggers ui refresh
                Lifecycle.Event.ON_START -> {
                    appConfigInitializedState.value = UserSession.isLoggedIn()
                }

                else -> {}
            }
        }
        val appConfigInitialized = appConfigInitializedState.value

        // Because mapItems is snapshot state, the tab titles are rebuilt whenever the list
        // changes.
        val pageItems = remember {
            derivedStateOf {
                mapItems.map { mapItem ->
                    ZMTopTabBarItem(mapItem.title)
                }
            }
        }
        val titleLambda: @Composable () -> Unit = { MapScreenComposables.mapTitleLambda() }
        // The back button has priority. Otherwise a logged-in user gets the notifications button,
        // and anyone else gets no navigation icon.
        val navigationIcon = if (showBackButton) {
            @Composable {
                backButton { onBackButtonClicked() }
            }
        } else if (appConfigInitialized) {
            @Composable {
                TopAppBarNotificationsButton { onNotificationsActionClicked() }
            }
        } else null

        topAppBarAndStatusBarWithPartShadow(
            title = titleLambda,
            navigationIcon = navigationIcon,
            shadowAlpha = 0f
        )

        // With no map items, the tab bar is left out entirely and only the app bar is shown.
        if (pageItems.value.isNotEmpty()) {
            ZMTopTabBarScrollable(
                modifier = Modifier.fillMaxWidth(),
                items = pageItems.value,
                pagerState = pagerState
            )
        }
    }
    //endregion TopBar

}
