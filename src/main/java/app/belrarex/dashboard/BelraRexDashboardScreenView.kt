/*
 * Builds a dashboard screen as a Compose view inside a host screen: a top app bar, a
 * pull-to-refresh two-column grid of image cards, a confetti layer and an optional alert dialog.
 * The host assigns the callback properties and writes the observable fields (items, isRefreshing,
 * alertHandler, showConfetti), and Compose redraws when they change. Scroll position goes from the
 * grid state into scrollOffset, and the header's measured size goes into a shared MutableState.
 * The app bar reads both to fade in its background. The app bar's measured height is passed down
 * so the header and the refresh indicator are padded below it.
 */
package app.belrarex.dashboard

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.StateChangeEffect
import androidx.compose.material3.Text
import app.ui.compose.NavigationBelraRexUserButtonIfApplicable
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppDimens
import core.ConfettiPresets
import app.dashboard.views.DashboardCountdown
import app.compose.extensions.applyOptions
import extensions.coloredShadow
import extensions.withDensity
import kotlin.math.min
import alnotix.BelraRexDashboardItem
import nl.dionsegijn.konfetti.compose.KonfettiView
import nl.dionsegijn.konfetti.compose.OnParticleSystemUpdateListener
import nl.dionsegijn.konfetti.core.PartySystem
import nl.dionsegijn.konfetti.core.Party
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.ui.compose.BackButton

/**
 * Open so subclasses can override ListCell. All content is set on composeView once, in init, so
 * every property below must be read through Compose state or callbacks to take effect later.
 */
open class BelraRexDashboardScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * These callbacks default to no-ops and are invoked from inside lambdas at click time, so the
     * host can assign them after construction.
     */
    var onBackButtonClicked:          () -> Unit                       = {}
    var onRefreshPulled:              () -> Unit                       = {}
    var onNotificationsButtonClicked: () -> Unit                       = {}
    var onUserButtonClicked:          () -> Unit                       = {}
    var onCountdownFinished:          (Boolean) -> Unit                = {}

    /**
     * These fields are backed by snapshot state, so the host's writes cause recomposition of
     * whatever reads them.
     */
    var isRefreshing:   Boolean                  by mutableStateOf(false)
    var alertHandler:   AlertDialog?      by mutableStateOf(null)
    /**
     * Written only by ScrollOffset and read by AppBar. It is in pixels: either the first item's
     * scroll offset or the full header height.
     */
    var scrollOffset:   Float                    by mutableFloatStateOf(0f)
    /**
     * A snapshot list, so add, remove or replace its elements in place to trigger recomposition.
     * Reassigning the list itself is not possible.
     */
    val items = mutableStateListOf<BelraRexDashboardItem>()
    var showConfetti:   Boolean                  by mutableStateOf(false)
    /**
     * This is a plain property, not state, so changing it does not redraw anything by itself. It
     * is read the next time ConfettiView composes with showConfetti true.
     */
    var parties:        List<Party>              = ConfettiPresets.primary() + ConfettiPresets.secondary()

    var onItemClicked:                (BelraRexDashboardItem) -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // setupView runs before setContent, so composeView is prepared before any composition
        // starts.
        setupView(composeView)
        composeView.setContent {
            AppTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The app bar size is local state, while headerSize is kept as a MutableState
                    // object. That lets HeaderView, deep inside the grid, write it while AppBar
                    // reads its value.
                    var appBarSize by remember { mutableStateOf(IntSize.Zero) }
                    val headerSize = remember { mutableStateOf(IntSize.Zero) }
                    AppBar(Modifier.onSizeChanged { appBarSize = it }, headerSize.value)
                    ContentView(headerSize, appBarSize)
                    ConfettiView()
                }
                // The alert is composed only while the handler exists and reports itself visible,
                // so the host hides it by flipping isVisible or clearing alertHandler.
                if (alertHandler?.isVisible == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    /** Draw the toolbar view, fading in its background while the header scrolls away */
    @Composable
    fun AppBar(modifier: Modifier, headerSize: IntSize) {
        var size by remember { mutableStateOf(IntSize.Zero) }
        // The range is how far the header can scroll before the bar covers only toolbar space. For
        // example, a 300px header and a 100px bar give a range of 200, so an offset of 50 gives
        // 0.25 alpha and an offset of 250 is clamped to 1. A range of zero or less, as before the
        // header is measured, yields 0 and avoids dividing by zero.
        val scrollRange = (headerSize.height - size.height).toFloat()
        val percentage = if (scrollRange <= 0f) 0f else min(1f, scrollOffset / scrollRange)
        val backgroundColor = AppTheme.colors.primary.copy(alpha = percentage)
        val isLight = !AppTheme.colors.isDark
        // The shadow is drawn only once the background is fully opaque (percentage exactly 1), and
        // status bar icons follow the theme's light or dark flag rather than the fade.
        topAppBarAndStatusBarWithPartShadow(
            modifier          = modifier.onSizeChanged { size = it },
            title             = {},
            navigationIcon    = { BackButton(onClick = { onBackButtonClicked() }) },
            actions           = {
                TopAppBarNotificationsButton(onClick = { onNotificationsButtonClicked() })
                NavigationBelraRexUserButtonIfApplicable(onClick = { onUserButtonClicked() })
            },
            backgroundColor   = backgroundColor,
            statusBarIcons    = isLight,
            shadowAlpha       = if (percentage == 1f) 1f else 0f
        )
    }

    @Composable
    fun ContentView(headerSize: MutableState<IntSize>, appBarSize: IntSize) {
        val modifier = Modifier.fillMaxSize().background(AppTheme.colors.background)
        // The refresh state is keyed on isRefreshing, so the spinner stays until the host sets
        // isRefreshing back to false after onRefreshPulled.
        val state = rememberSwipeRefreshState(isRefreshing)
        // The bar height arrives in pixels and is converted to dp so the indicator appears below
        // the bar instead of under it.
        val appBarHeight = withDensity { appBarSize.height.toDp() }
        SwipeRefresh(
            state                  = state,
            onRefresh              = { onRefreshPulled() },
            modifier               = modifier,
            indicatorPadding       = PaddingValues(top = appBarHeight),
            indicator              = { swipeState, triggerDistance ->
                SwipeRefreshIndicator(state = swipeState, refreshTriggerDistance = triggerDistance)
            },
            clipIndicatorToPadding = false
        ) { Grid(headerSize, appBarSize) }
    }

    @Composable
    private fun ConfettiView() {
        // Confetti is composed only while showConfetti is true. The host starts it by setting the
        // flag, and the flag clears itself when every particle system has ended.
        if (showConfetti) {
            KonfettiView(
                modifier = Modifier.fillMaxSize(),
                parties = parties,
                updateListener = object : OnParticleSystemUpdateListener {
                    override fun onParticleSystemEnded(system: PartySystem, activeSystems: Int) {
                        if (activeSystems == 0) showConfetti = false
                    }
                }
            )
            // This also clears the flag if the confetti leaves composition early, so a later show
            // starts fresh.
            DisposableEffect(Unit) {
                onDispose { showConfetti = false }
            }
        }
    }

    /** Draw the dashboard collection view */
    @Composable
    private fun Grid(headerSize: MutableState<IntSize>, appBarSize: IntSize) {
        val state = rememberLazyGridState()
        // Keep track of the collection view scroll offset to drive the toolbar
        ScrollOffset(state, headerSize.value)
        // Bottom padding is the navigation bar inset plus 20dp, so the last card is not hidden
        // behind the system bar.
        val contentPadding = WindowInsets.navigationBars.add(WindowInsets(bottom = 20.dp)).asPaddingValues()
        LazyVerticalGrid(
            columns          = GridCells.Fixed(2),
            modifier         = Modifier.fillMaxSize(),
            state            = state,
            contentPadding   = contentPadding
        ) {
            item(key = "header", span = { GridItemSpan(2) }) {
                HeaderView(headerSize, appBarSize)
            }
            // The countdown row exists only when the current user settings hold one, and it shifts
            // every dashboard item's grid index by one.
            val countdown = AppConfig.currentUserSettings.dashboardCountdown
            if (countdown != null) {
                item(key = "countdown", span = { GridItemSpan(2) }) {
                    DashboardCountdown(countdown, onCountdownFinished = { onCountdownFinished(it) })
                }
            }
            // The first and last items span both columns and the rest take one. With five items, 0
            // is full width, 1 and 2 share a row, 3 sits alone in half a row, and 4 is full width.
            // Keys use item.id, and Lazy grids require keys to be unique.
            itemsIndexed(
                items = items,
                key   = { _, item -> item.id },
                span  = { index, _ -> if (index == 0 || index == items.lastIndex) GridItemSpan(2) else GridItemSpan(1) }
            ) { index, item ->
                val isLast = remember(items.toList(), item.id) { item.id == items.lastOrNull()?.id }
                // This parity drives the padding below. Index 1 gets full start and half end
                // padding, index 2 gets half start and full end, and the last item gets full
                // padding on both sides.
                val isOdd = index % 2 == 1
                val density = LocalDensity.current
                // Halve the inner margin between the two columns
                val modifier = Modifier
                    .padding(
                        start = AppDimens.padding / (if (!isLast && !isOdd) 2 else 1),
                        top = AppDimens.spacing,
                        end = AppDimens.padding / (if (isLast || !isOdd) 1 else 2),
                        bottom = 0.dp
                    )
                    .fillMaxWidth()
                    .layout { measurable, constraints ->
                        // Cells are square, the last one is half as high
                        val width = constraints.maxWidth
                        // The last cell is half as tall as a square of its width minus one
                        // padding. For example, a 1000px width with a 40px padding gives a height
                        // of 480px.
                        val cellHeight = if (isLast) {
                            ((width - with(density) { AppDimens.padding.toPx() }) / 2f).toInt()
                        } else {
                            width
                        }
                        // Fixed constraints force the cell to exactly this size, whatever the
                        // child would prefer.
                        val placeable = measurable.measure(Constraints.fixed(width, cellHeight))
                        layout(width, cellHeight) { placeable.place(0, 0) }
                    }
                val titleFont = AppTheme.typography.title
                ListCell(modifier, item, titleFont, onItemClicked = { onItemClicked(item) })
            }
        }
    }

    @Composable
    private fun HeaderView(headerSize: MutableState<IntSize>, appBarSize: IntSize) {
        // onSizeChanged sits before the padding in the chain, so the reported height includes the
        // app-bar padding. AppBar subtracts the bar height from it to get the scroll range.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.primary)
                .onSizeChanged { headerSize.value = it }
                .padding(top = withDensity { appBarSize.height.toDp() })
        ) {
            IntroWeekHeader()
        }
    }

    /** Publishes the scroll offset: the full header height once the first item has scrolled out */
    @Composable
    private fun ScrollOffset(state: LazyGridState, headerSize: IntSize) {
        // derivedStateOf reads only these two values, so the effect below reruns only when they
        // change, not on every scroll frame of the other state.
        val firstVisibleIndex by remember { derivedStateOf { state.firstVisibleItemIndex } }
        val firstVisibleOffset by remember { derivedStateOf { state.firstVisibleItemScrollOffset } }
        StateChangeEffect(firstVisibleIndex, firstVisibleOffset) {
            // While the header is the first visible item, the offset is its pixel scroll. Once any
            // later item is first, the offset is the whole header height, which makes the app bar
            // fully opaque.
            scrollOffset = (if (firstVisibleIndex > 0) headerSize.height else firstVisibleOffset).toFloat()
        }
    }

    /**
     * Subclasses may replace the card, but they should apply the given modifier outermost, since
     * it carries the grid's padding and fixed cell size.
     */
    @Composable
    protected open fun ListCell(
        modifier: Modifier,
        item: BelraRexDashboardItem,
        titleFont: TextStyle,
        onItemClicked: () -> Unit
    ) {
        Box(
            modifier = modifier
                .coloredShadow(
                    color = AppTheme.colors.shadow,
                    alpha = 0.12f,
                    borderRadius = AppTheme.shapes.defaultCornerRadius,
                    offsetY = 2.dp,
                    blurRadius = 8.dp
                )
                .clip(AppTheme.shapes.card)
                .clickable { onItemClicked() }
        ) {
            val imageModifier = Modifier.fillMaxSize().background(AppTheme.colors.imagePlaceholderBackground)
            // The image is cropped to fill the card, with a placeholder colour behind it until it
            // loads.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.imageUrl)
                    .applyOptions(placeholderRes = AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                    .build(),
                contentDescription = null,
                modifier = imageModifier,
                contentScale = ContentScale.Crop
            )
            // Darkening gradient behind the title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(AppTheme.shapes.card)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))
                        )
                    )
                    .align(Alignment.BottomCenter)
            )
            // The title sits at the bottom-left with a 15dp inset, over the dark gradient, limited
            // to one line with an ellipsis.
            val textModifier = Modifier.align(Alignment.BottomStart).padding(15.dp)
            // The shadow blur is given in pixels, so 4dp is converted with the current density.
            val shadowBlur = withDensity { 4.dp.toPx() }
            Text(
                text = item.title,
                modifier = textModifier,
                color = Color.White,
                style = titleFont.copy(
                    shadow = Shadow(color = Color(0xBF000000), offset = Offset(1f, 0f), blurRadius = shadowBlur)
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

}
