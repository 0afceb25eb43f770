/*
 * Renders a menu screen inside a ComposeView: a top bar, a pull-to-refresh list of menu rows
 * followed by a credits line, an optional footer button, a loading overlay and an alert. The owner
 * drives it by writing the public state-backed properties and the items list, which recompose
 * whatever reads them, and receives user actions through the assignable callback lambdas. Content
 * is set once in init, where the notification flag is read from AppConfig and read again on every
 * ON_START event. At top level a custom arrangement pushes the last list entry, the credits row,
 * to the bottom; in a sub-list the credits row is dropped.
 */
package app.more

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.withContentColor
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.footerButton
import app.compose.extensions.conditional
import app.compose.extensions.shadowWithGravity
import app.core.AlertHandler
import app.core.AppConfig
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.alertFromHandler
import app.ui.compose.AnnotatedLinkText
import app.ui.compose.ZMButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.EmptyText
import app.ui.compose.NavigationManagerButtonIfNeeded
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.OnLocalLifecycleEvent
import app.ui.compose.NavigationSearchButton
import app.ui.compose.textListCell
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.animatedLoaderOverlay
import ui.theme.AppTheme
import app.util.getStringResource
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.BaseTheme
import app.compose.extensions.directionalShadow

class MoreScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Backing states for the delegated properties declared further down; writing those properties
     * from outside recomposes every composable that reads them.
     */
    private val showBackButtonState = mutableStateOf(false)
    private val subListState = mutableStateOf(false)
    private val titleState = mutableStateOf("")
    /**
     * Snapshot list, so adding, removing or clearing entries recomposes the list, and its size
     * sets how many rows LazyColumn emits.
     */
    var items = mutableStateListOf<MoreMenuItem>()
    private val refreshingState = mutableStateOf(false)
    private val loadingOverlayState = mutableStateOf(false)
    private val alertHandlerState = mutableStateOf<AlertHandler?>(null)

    /**
     * Callbacks default to no-ops, so an unset handler ignores the event; each click lambda reads
     * the property when tapped, so replacing a handler after setContent still takes effect.
     */
    var onSwitchButtonClicked: () -> Unit = { }
    var onCreditsClicked: () -> Unit = { }
    var onSearchActionClicked: () -> Unit = { }
    var onManagerActionClicked: () -> Unit = { }
    var onBackButtonClicked: () -> Unit = { }
    var onNotificationsActionClicked: () -> Unit = { }
    var onRefreshPulled: () -> Unit = { }
    var onItemClicked: (MoreMenuItem) -> Unit = { }

    // Places items top to bottom and pushes the last item down by the free space.
    val moreListArrangement = object : Arrangement.Vertical {
        override fun Density.arrange(
            totalSize: Int,
            sizes: IntArray,
            outPositions: IntArray
        ) {
            // Free space is whatever the entries leave unused, e.g. totalSize 1000 with sizes
            // [100, 100, 60] gives 740.
            val freeSpace = totalSize - sizes.sum()
            var currentY = 0
            sizes.forEachIndexed { index, itemSize ->
                if (index == sizes.lastIndex) {
                    // The last entry is shifted by the free space: continuing the example it lands
                    // at 200 + 740 = 940 and ends exactly at 1000, while earlier entries sit at 0
                    // and 100.
                    outPositions[index] = currentY + freeSpace
                } else {
                    outPositions[index] = currentY
                    currentY += itemSize
                }
            }
        }
    }

    /**
     * Delegated through the getValue/setValue imports, so reads inside composables subscribe to
     * the underlying state.
     */
    var alertHandler by alertHandlerState
    var showBackButton by showBackButtonState
    var subList by subListState
    var title by titleState
    var refreshing by refreshingState
    var loadingOverlay by loadingOverlayState

    init {
        // MATCH_PARENT on both axes lets fillMaxSize in the content fill the host.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)

        composeView.setContent {
            // remember keeps the flag across recompositions; it starts from the current AppConfig
            // value.
            val showNotifications = remember { mutableStateOf(AppConfig.isNotificationsEnabled()) }

            OnLocalLifecycleEvent { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    // Re-reading on ON_START lets a changed notification setting show up when the
                    // screen returns to the foreground.
                    showNotifications.value = AppConfig.isNotificationsEnabled()
                }
            }
            val showNotificationsValue = showNotifications.value

            MoreScreenContent(
                showNotifications = showNotificationsValue
            )
        }
    }

    @Composable
    private fun MoreScreenContent(
        showNotifications: Boolean
    ) {
        BaseTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The back button wins over notifications: with showBackButton true the bell
                    // is never shown, and with both false the bar gets no navigation icon.
                    val navigationIcon: (@Composable () -> Unit)? = when {
                        showBackButton -> { { BackButtonIcon() } }
                        showNotifications -> { { NotificationsIcon() } }
                        else -> null
                    }
                    ZMTopAppBarAndStatusBar(
                        title = { TitleText() },
                        navigationIcon = navigationIcon,
                        actions = { TopBarActions() }
                    )
                    ContentView()
                }
                // Declared after the Column inside the same Box, so the overlay draws above the
                // bar and list.
                animatedLoaderOverlay(
                    isLoading = loadingOverlay,
                )
            }
            // The alert is composed only while a handler is set and reports isShowing; the null
            // check comes first, so the non-null assertion follows from it.
            if (alertHandler?.isShowing == true) {
                alertFromHandler(alertHandler!!)
            }
        }
    }

    @Composable
    private fun BackButtonIcon() {
        NavigationBackButton(onClick = { onBackButtonClicked() })
    }

    @Composable
    private fun NotificationsIcon() {
        TopAppBarNotificationsButton(onClick = { onNotificationsActionClicked() })
    }

    @Composable
    private fun TitleText() {
        Text(title)
    }

    @Composable
    private fun TopBarActions() {
        // Manager and search actions appear only at the top level, when no back button is shown.
        if (!showBackButton) {
            NavigationManagerButtonIfNeeded(onClick = { onManagerActionClicked() })
            NavigationSearchButton(onClick = { onSearchActionClicked() })
        }
    }

    @Composable
    fun ContentView() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background),
            contentAlignment = Alignment.TopStart
        ) {
            // The refresh indicator follows the refreshing property on each recomposition; a pull
            // only calls onRefreshPulled, and the owner must reset refreshing.
            SwipeRefresh(
                state = rememberSwipeRefreshState(refreshing),
                onRefresh = { onRefreshPulled() },
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    // weight(1f) gives the list the height left after the optional footer button.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = if (!subList) moreListArrangement else Arrangement.Top,
                    ) {
                        // Rows are emitted by index, and ListItemContent reads the entry from the
                        // list itself.
                        items(items.size) { index ->
                            ListItemContent(index)
                        }
                        // Only at top level does credits become the final lazy entry, which is the
                        // one moreListArrangement pushes down.
                        if (!subList) {
                            item { Credits() }
                        }
                    }
                    if (AppConfig.isSwitchEnabled()) {
                        ZMButton(
                            onClick = { onSwitchButtonClicked() },
                            modifier = Modifier.footerButton(
                                skipNavigationBarsPadding = true,
                            )
                        ) { MoreScreenComposables.menuIconComposable(this) }
                    }
                }
                // The empty message overlays the list only when there are no items and no refresh
                // is in progress, so it stays hidden during a pull.
                if (items.isEmpty() && !refreshing) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyText(
                            modifier = Modifier.fillMaxWidth(),
                            text = stringResource(StringIds.moreEmptyList),
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun ListItemContent(index: Int) {
        val item = items[index]
        // With 3 items, index 2 is last: it gets the bottom shadow and no divider, while indices 0
        // and 1 each get a divider below.
        val isLast = index == items.lastIndex
        val modifier = Modifier
            .fillMaxWidth()
            .conditional(isLast) { directionalShadow(VerticalAlignment.BOTTOM) }
            .background(Color.Transparent)
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            textListCell(
                title = item.title,
                onClick = { onItemClicked(item) }
            )
            if (index != items.lastIndex) {
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = AppDimens.padding
                )
            }
        }
    }

    @Composable
    fun ColumnScope.Credits() {
        // Fixed 76dp height, clipped to the card shape before padding, so the padding sits inside
        // the clipped area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp)
                .align(Alignment.CenterHorizontally)
                .clip(AppTheme.shapes.card)
                .padding(horizontal = AppDimens.padding, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            withContentColor(AppTheme.colors.text.copy(alpha = 0.5f)) {
                // Captures the 50%-alpha text colour set by withContentColor, to be applied as a
                // span colour below.
                val baseStyle = LocalContentColor.current
                // remember has no keys, so the styled text is built once per composition and later
                // colour or string changes do not rebuild it.
                val creditsState = remember {
                    val builder = AnnotatedString.Builder()
                    val linkText = context.getStringResource(StringIds.creditsLink)
                    val creditsString = context.getString(StringIds.creditsText, linkText)
                    // Finds where the link text sits inside the formatted sentence; e.g. a link of
                    // length 5 starting at 12 gives the range [12, 17).
                    val startIndex = creditsString.indexOf(linkText)
                    val endIndex = startIndex + linkText.length
                    builder.append(creditsString)
                    builder.addStyle(
                        SpanStyle(
                            textDecoration = TextDecoration.Underline
                        ),
                        start = startIndex,
                        end = endIndex
                    )
                    // The colour span covers the whole string and stacks with the underline span
                    // on the link range.
                    builder.addStyle(
                        SpanStyle(color = baseStyle),
                        start = 0,
                        end = creditsString.length
                    )
                    // Tags only the link range; isClickedLink looks for this tag to decide whether
                    // a tapped position belongs to the link.
                    builder.addStringAnnotation(
                        tag = "clickedLink",
                        annotation = "true",
                        start = startIndex,
                        end = endIndex
                    )
                    mutableStateOf(builder.toAnnotatedString())
                }
                AnnotatedLinkText(
                    text = creditsState.value,
                    style = AppTheme.typography.bodySmall,
                    canOpenLink = { isClickedLink(creditsState.value, it) },
                    openLink = { if (isClickedLink(creditsState.value, it)) onCreditsClicked() }
                )
            }
        }
    }

    /**
     * Queries annotations at the single tapped character index and returns true only when the
     * first one found is the credits tag with value "true"; taps elsewhere return false.
     */
    private fun isClickedLink(credits: AnnotatedString, charIndex: Int): Boolean {
        return credits.getStringAnnotations(
            tag = "clickedLink",
            start = charIndex,
            end = charIndex
        ).firstOrNull()?.item == "true"
    }
}
