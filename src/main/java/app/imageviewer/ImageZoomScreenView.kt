/*
 * Hosts a full-screen Compose screen that shows a list of image URLs in a horizontal pager, with
 * each page zoomable and pannable, under a top bar with a back button and an optional share
 * button. The owner sets the mutableStateOf-backed properties (title, imageUrls, loading,
 * alertHandler and others), and each change recomposes the content that init builds once. User
 * actions leave the view only through the callback properties, which do nothing until the owner
 * assigns them. A single ZoomAndPanState is shared by every page and also decides whether swiping
 * is allowed. Subclasses can replace how each image is drawn and add a per-page overlay.
 */
package app.imageviewer

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.ZoomAndPanState
import app.compose.extensions.rememberZoomAndPanState
import app.compose.extensions.zoomAndPan
import app.core.AlertDialog
import app.ui.compose.ShareImagePickerBottomSheet
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.ui.compose.LoaderOverlay
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.topAppBar
import ui.theme.AppTheme
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.pager.PagerState
import nl.fentevex.base.screens.base.ComposeHostScreen

/**
 * initialPage is only clamped from below, so -3 opens on page 0.
 */
open class ImageZoomScreenView(context: Context, lifecycleOwner: LifecycleOwner, initialPage: Int) : ComposeHostScreen(context, lifecycleOwner) {

    var title: String? by mutableStateOf(null)
    var imageUrls by mutableStateOf(listOf<String>())
    var showPageIndicator by mutableStateOf(false)
    var showShareButton by mutableStateOf(true)
    var loading by mutableStateOf(false)
    var alertHandler: AlertDialog? by mutableStateOf(null)

    /**
     * Created once per view, so the page position survives recompositions and changes to
     * imageUrls.
     */
    private val pagerState = PagerState(currentPage = initialPage.coerceAtLeast(0))

    /**
     * Lets the owner read which page is shown, for example to pick the matching entry of
     * imageUrls.
     */
    val currentPage: Int
        get() = pagerState.currentPage

    init {
        // MATCH_PARENT in both directions so the compose view fills whatever container hosts it.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    renderTopBar()
                    // Remembered outside the pager, so every page gets the same zoom state, and
                    // one scale value governs the transforms of all pages.
                    val zoomAndPanState = rememberZoomAndPanState()
                    Box(modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.background)) {
                        // The page count follows imageUrls.size, so an empty list shows no pages
                        // and an empty box.
                        HorizontalPager(
                            count = imageUrls.size,
                            modifier = Modifier.fillMaxSize(),
                            state = pagerState,
                            // Swiping between pages only while the image is not zoomed in.
                            userScrollEnabled = zoomAndPanState.scale <= 1.0f
                        ) { page ->
                            Box(modifier = Modifier.fillMaxSize()) {
                                Box(modifier = Modifier.zoomAndPan(zoomAndPanState, rotationEnabled = false)) {
                                    // page is always below count, so indexing imageUrls here stays
                                    // within the current list.
                                    renderImage(imageUrls[page], zoomAndPanState)
                                }
                                renderPageOverlay(imageUrls[page])
                            }
                        }
                        // Shown only when both conditions hold: one image never gets an indicator,
                        // even with showPageIndicator set.
                        if (imageUrls.size > 1 && showPageIndicator) {
                            HorizontalPagerIndicator(
                                pagerState = pagerState,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 50.dp)
                                    .navigationBarsPadding(),
                                activeColor = AppTheme.colors.pageIndicatorActive,
                                inactiveColor = Color(0xFFD6D6D6),
                                indicatorWidth = 10.dp,
                                spacing = 8.dp
                            )
                        }
                        // Drawn last in the Box, so while loading is true it sits above both the
                        // pager and the indicator.
                        AnimatedLoaderOverlay(loading)
                    }
                }

                // Nothing in this class sets showingSharePickerBottomSheet to true, so the owner
                // must open the sheet, for example from onShareButtonClicked. Each handler hides
                // the sheet before running its callback.
                ShareImagePickerBottomSheet(
                    visible = showingSharePickerBottomSheet,
                    onOutsidePressed = {
                        showingSharePickerBottomSheet = false
                    },
                    onSharePressed = {
                        showingSharePickerBottomSheet = false
                        onSharePickerShareClicked()
                    },
                    onDownloadPressed = {
                        showingSharePickerBottomSheet = false
                        onSharePickerDownloadClicked()
                    }
                )

                // Composed only when a handler exists and reports itself visible. A null handler
                // shows nothing.
                if (alertHandler?.isVisible == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun renderTopBar() {
        topAppBar(
            title = {
                if (title != null) {
                    // With a null title the slot stays empty, but the top bar is still drawn.
                    Text(text = title!!)
                }
            },
            navigationIcon = { backButton { onBackButtonClicked() } },
            actions = {
                if (showShareButton) {
                    IconButton(onClick = { onShareButtonClicked() }) {
                        Icon(imageVector = Icons.Default.Share, contentDescription = null)
                    }
                }
            })
    }

    @Composable
    protected open fun renderImage(imageUrl: String, zoomAndPanState: ZoomAndPanState) {
        // The painter is remembered per URL, and its state changes trigger recomposition as
        // loading progresses.
        val painter = rememberAsyncImagePainter(imageUrl)
        val painterState = painter.state
        // Only the Loading and Success states are handled. In an error state, only the Image is
        // composed.
        if (painterState is AsyncImagePainter.State.Loading) {
            LoaderOverlay(backgroundColor = Color.Black)
        } else if (painterState is AsyncImagePainter.State.Success) {
            // Success passes the decoded image's intrinsic size to the shared zoom state.
            zoomAndPanState.setImageSize(painter.intrinsicSize)
        }

        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding())
    }

    /**
     * Called outside the zoomAndPan box, so anything a subclass draws here is not scaled or panned
     * with the image. By default nothing is drawn.
     */
    @Composable
    protected open fun BoxScope.renderPageOverlay(imageUrl: String) {
        // DO NOTHING
    }

    /**
     * Left as a no-op here, so the back button does nothing until the owner assigns this callback.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onShareButtonClicked: () -> Unit = {}
    /**
     * State-backed, so setting it from outside shows or hides the bottom sheet on the next
     * recomposition.
     */
    var showingSharePickerBottomSheet by mutableStateOf(false)

    var onSharePickerShareClicked: () -> Unit = {}

    var onSharePickerDownloadClicked: () -> Unit = {}
}
