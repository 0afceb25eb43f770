/*
 * Shows a pull-to-refresh, two-column grid of link cards under a top bar, all drawn by one Compose
 * tree that init sets up once. The host drives it through the observable properties
 * (showBackButton, refreshing, alertHandler, items), and any change to them recomposes the
 * affected parts. User actions go back out through the callback properties, which do nothing until
 * the host assigns them. contentView wraps grid in SwipeRefresh, and grid builds each cell through
 * drawListCell, drawListCellImage and drawListCellText, which subclasses can override to change
 * how a cell looks.
 */
package ixvario.screen

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.core.AlertDialog
import common.AppConfig
import app.core.AppDimens
import app.ui.compose.OnLocalLifecycleEvent
import androidx.compose.material3.Text
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMLazyListEmptyView
import app.ui.compose.NavigationManagerButton
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.NavigationSearchButton
import app.ui.compose.alertFromHandler
import nl.fentevex.base.R
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.compose.extensions.applyOptions
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.paddingBottomInsetsComparedToWindow
import app.compose.extensions.withDensity
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.backButton
import app.compose.extensions.coloredShadow

open class IxvarioScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Backed by Compose state, so assigning these from outside the composition still triggers
     * recomposition of the readers.
     */
    var showBackButton by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    /**
     * Read in the composition each time it recomposes; the dialog is drawn only while the handler
     * reports itself visible.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)
    /**
     * Snapshot state list, so adding, removing or replacing entries recomposes the grid and the
     * empty-state check.
     */
    val items = mutableStateListOf<IxvarioLink>()

    /**
     * Invoked from click and refresh handlers inside the composition; replacing one later takes
     * effect on the next event.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onNotificationsActionClicked: () -> Unit = {}
    var onRefreshPulled: () -> Unit = {}
    var onSearchActionClicked: () -> Unit = {}
    var onManagerActionClicked: () -> Unit = {}
    var onItemClicked: (IxvarioLink) -> Unit = {}

    init {
        // Fills the parent in both directions so the screen takes the whole host area.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Runs before setContent, so composeView is already set up by the time content is
        // attached.
        setupView(composeView)

        composeView.setContent {
            AppTheme {
                Column(Modifier.fillMaxSize()) {
                    topBar()
                    contentView()
                }

                // The alert is composed after the Column inside AppTheme, so it is layered above
                // the top bar and content.
                if (alertHandler?.isVisible() == true) {
                    // The !! is needed because a delegated property cannot be smart-cast after the
                    // null check above.
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun grid() {
        val titleFont = AppTheme.typography.title
        // Receives the window inset that is added to the bottom padding of the grid
        val bottomInset = remember { mutableStateOf(0.dp) }
        // Composing this modifier writes the navigation-bar inset into bottomInset, which then
        // feeds the bottom content padding below.
        val gridModifier = Modifier
            .fillMaxSize()
            .paddingBottomInsetsComparedToWindow(WindowInsets.navigationBars, bottomInset)
        val horizontalPadding = AppDimens.spacing / 2
        val contentPadding = PaddingValues(
            start = horizontalPadding,
            top = AppDimens.verticalSpacing / 2,
            end = AppDimens.spacing / 2,
            bottom = AppDimens.verticalSpacing / 2 + bottomInset.value,
        )
        // Only index 0 is featured, so the grid always opens with one full-width card when it has
        // any items.
        val featuredIndex = 0

        // The first item and an unpaired last item take up both columns
        fun isLastSpanItem(index: Int) =
            index == featuredIndex || index == items.lastIndex && index % 2 == 1

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = gridModifier,
            contentPadding = contentPadding,
        ) {
            items(
                count = items.size,
                span = { index -> if (isLastSpanItem(index)) GridItemSpan(2) else GridItemSpan(1) },
            ) { index ->
                val item = items[index]
                // Keyed on items.size so that when the list grows, the former odd last item
                // recomputes and drops back to one column.
                val isLastOdd = remember(index, items.size) { isLastSpanItem(index) }
                val density = LocalDensity.current
                val cellModifier = Modifier
                    .padding(horizontal = AppDimens.spacing / 2, vertical = AppDimens.verticalSpacing / 2)
                    .fillMaxWidth()
                    .layout { measurable, constraints ->
                        // Regular cells are square, wide cells are as tall as a regular cell is wide
                        val defaultCellSize = constraints.maxWidth
                        // Padding has already been taken off maxWidth here. If each column is 200
                        // px and spacing is 16 px, a regular cell gets 184 and stays 184 tall. A
                        // wide cell gets 384, and its height is (384 - 16) / 2 = 184, so every row
                        // is equally tall.
                        val cellSize = if (isLastOdd) {
                            ((defaultCellSize - with(density) { AppDimens.spacing.toPx() }) / 2f).toInt()
                        } else {
                            defaultCellSize
                        }
                        // Fixed constraints force the cell content to exactly this size, whatever
                        // the image or text would measure.
                        val placeable = measurable.measure(Constraints.fixed(defaultCellSize, cellSize))

                        layout(defaultCellSize, cellSize) {
                            placeable.place(0, 0)
                        }
                    }

                // Wraps the outer callback so drawListCell only needs to know that its own cell
                // was tapped.
                drawListCell(cellModifier, item, titleFont) { onItemClicked(item) }
            }
        }
    }

    @Composable
    private fun topBar() {
        // Read once here, then updated on every ON_START so a change to
        // AppConfig.isNotificationsEnabled() while the screen was stopped shows on return.
        val alertState = remember { mutableStateOf(AppConfig.isNotificationsEnabled()) }
        // Refreshes the notification flag on each ON_START, so a change made while the screen was
        // stopped shows on return.
        OnLocalLifecycleEvent(StartEventObserver(alertState))
        val showNotifications = alertState.value

        ZMTopAppBarAndStatusBar(
            title = IxvarioComposables.screenContent,
            navigationIcon = if (showBackButton) {
                { backButton { onBackButtonClicked() } }
            } else if (showNotifications) {
                { TopAppBarNotificationsButton { onNotificationsActionClicked() } }
            } else {
                null
            },
            actions = {
                if (!showBackButton) {
                    // The manager action is hidden whenever the back button is shown, while search
                    // is always present.
                    NavigationManagerButton { onManagerActionClicked() }
                }
                NavigationSearchButton { onSearchActionClicked() }
            },
        )
    }

    @Composable
    private fun contentView() {
        val modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
        // The indicator follows refreshing on each recomposition; onRefreshPulled only reports the
        // gesture, and the host must set refreshing itself.
        val swipeRefreshState = rememberSwipeRefreshState(refreshing)
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = { onRefreshPulled() },
            modifier = modifier,
        ) {
            grid()
            // Drawn over the grid only when loading has finished with no items, so an empty list
            // is not reported while a refresh is running.
            if (!refreshing && items.isEmpty()) {
                ZMLazyListEmptyView()
            }
        }
    }

    @Composable
    protected open fun BoxScope.drawListCellImage(imageUrl: String) {
        val modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.imagePlaceholderBackground)
        // The request uses the theme's placeholder resource, and the placeholder-coloured
        // background shows behind the image until it loads.
        val request = ImageRequest.Builder(LocalContext.current)
            .data(imageUrl)
            .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
            .build()

        // Crop fills the whole cell, cutting off the image edges rather than leaving bars on a
        // square or wide cell.
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }

    @Composable
    protected open fun BoxScope.drawListCellText(text: String, titleFont: TextStyle) {
        // Darkening gradient behind the title at the bottom of the cell
        val gradientModifier = Modifier
            .fillMaxWidth()
            .height(80.dp)
            .clip(AppTheme.shapes.card)
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))
                )
            )
        // Drawn before the title, so the gradient sits beneath the white text and keeps it
        // readable over light images.
        Box(modifier = gradientModifier.align(Alignment.BottomCenter))

        val textModifier = Modifier
            .align(Alignment.BottomStart)
            .padding(15.dp)
            .coloredShadow()
        val shadowColor = Color(0xBF000000)
        // Converted to pixels because Shadow takes its blur radius in px, not dp.
        val blurRadius = withDensity { 4.dp.toPx() }
        val textStyle = titleFont.copy(
            shadow = Shadow(
                color = shadowColor,
                offset = Offset(1f, 0f),
                blurRadius = blurRadius,
            )
        )

        // Limited to one line with an ellipsis so long titles never grow past the fixed cell
        // height.
        Text(
            text = text,
            modifier = textModifier,
            color = Color.White,
            style = textStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    @Composable
    protected open fun drawListCell(
        modifier: Modifier,
        item: IxvarioLink,
        titleFont: TextStyle,
        onItemClicked: () -> Unit
    ) {
        // The shadow comes before the clip so it is not cut off, and clickable comes after it so
        // the press feedback stays inside the card shape.
        val cellModifier = modifier
            .coloredShadow(
                color = AppTheme.colors.shadow,
                alpha = 0.12f,
                borderRadius = AppTheme.shapes.defaultCornerRadius,
                offsetY = 2.dp,
                blurRadius = 8.dp,
            )
            .clip(AppTheme.shapes.card)
            .clickable { onItemClicked() }

        Box(modifier = cellModifier) {
            // The image is composed first, so the gradient and title placed after it in the Box
            // stack on top.
            drawListCellImage(item.imageUrl ?: "")
            drawListCellText(item.title, titleFont)
        }
    }

    /**
     * A lifecycle callback holding the state that topBar reads; writing to it recomposes the top
     * bar.
     */
    private class StartEventObserver(
        private val showBack: MutableState<Boolean>,
    ) : Function2<LifecycleOwner, Lifecycle.Event, Unit> {

        override fun invoke(
            owner: LifecycleOwner,
            event: Lifecycle.Event,
        ) {
            // Ignores every event except ON_START and writes the current notification setting into
            // the state it was given.
            if (event == Lifecycle.Event.ON_START) showBack.value = AppConfig.isNotificationsEnabled()
        }
    }

}
