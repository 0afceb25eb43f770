/*
 * Builds a Compose screen hosted in a classic view, showing an optional image header, a title
 * header, HTML or plain body text and an optional reaction and comment summary. Callers drive it
 * by assigning the observable state properties; the content is installed once in init and
 * recomposes when they change. Inside renderContent, one ScrollState is shared by the scroll
 * container, the scroll-change effect and the app bar, whose background and shadow alpha follow
 * the scroll offset when an image header is shown. Subclasses customise it through the protected
 * open render hooks and onScrollStateChanged, and user actions leave through the callback
 * properties.
 */
package nl.fentevex.base.screens.textpage

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.bulletin2.ReactionCounts
import app.bulletin2.ReactionType
import app.ui.compose.LikeAndCommentSummary
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.core.AlertDialog
import app.core.AppDimens
import kotlin.math.min
import nl.fentevex.base.screens.base.ComposeHostScreen
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import ui.theme.AppTheme
import app.compose.extensions.withDensity
import app.core.Dimens
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton

/**
 * Shared screen-view implementation for rich-text screens.
 */
open class TextPageScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    val enableLikesAndComments: kotlin.Boolean = false,
) : ComposeHostScreen(
    context = context,
    lifecycleOwner = lifecycleOwner,
) {

    var showBackButton: kotlin.Boolean by mutableStateOf(true)
    var useImagePlaceHolder: kotlin.Boolean by mutableStateOf(false)
    /**
     * Together with imageUrls and useImagePlaceHolder, this decides showImageHeader; an empty
     * string counts as no image.
     */
    var imageUrl: kotlin.String? by mutableStateOf(null)
    var imageUrls: List<String> by mutableStateOf(emptyList())
    var youtubeUrl: kotlin.String? by mutableStateOf(null)
    var appBarTitle: kotlin.String by mutableStateOf("")
    var title: kotlin.String by mutableStateOf("")
    var subtitle: kotlin.String by mutableStateOf("")
    var showTitleHeaderLine: kotlin.Boolean by mutableStateOf(true)
    /**
     * Takes precedence over plainText: plainText is rendered only while this is empty.
     */
    var htmlString: kotlin.String by mutableStateOf("")
    var plainText: kotlin.String by mutableStateOf("")
    /**
     * When false, the refresh area, body and footer are all skipped, but the app bar and the
     * overlays are still drawn.
     */
    var isContentVisible: kotlin.Boolean by mutableStateOf(true)
    var isRefreshing: kotlin.Boolean by mutableStateOf(false)
    var isLoadingInOverlay: kotlin.Boolean by mutableStateOf(false)
    var isPullToRefreshEnabled: kotlin.Boolean by mutableStateOf(true)
    var alertHandler: AlertDialog? by mutableStateOf(null)
    /**
     * The callback properties are plain fields, not state, so reassigning them causes no
     * recomposition; the click lambdas below read them at the moment they are invoked.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onRefreshPulled: () -> Unit = { }
    var onYoutubePlayClicked: () -> Unit = { }
    /**
     * Receives the chosen reaction, possibly null, plus a completion callback supplied by
     * LikeAndCommentSummary that is passed through unchanged.
     */
    var onReact: (ReactionType?, () -> Unit) -> Unit = { _, _ -> }
    var onLikesPressed: () -> Unit = { }
    var onCommentsPressed: (Boolean) -> Unit = { }
    var reaction: ReactionType? by mutableStateOf(null)
    var useReactions: kotlin.Boolean by mutableStateOf(false)
    var reactionCounts: ReactionCounts? by mutableStateOf(null)
    /**
     * Starts at -1 so the like and comment summary stays hidden until a count of zero or more is
     * assigned.
     */
    var commentCount: kotlin.Int by mutableStateOf(-1)

    /**
     * derivedStateOf recomputes only when one of the three state properties it reads changes, so
     * readers of this flag are not invalidated by unrelated state.
     */
    protected val showImageHeader: Boolean by derivedStateOf {
        imageUrl?.isNotEmpty() == true ||
                imageUrls.isNotEmpty() ||
                useImagePlaceHolder
    }

    /**
     * The layout params and setupView are applied before setContent.
     */
    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)

        // Reads the state properties inside the content, so every later assignment recomposes only
        // the parts that read them.
        composeView.setContent {
            AppTheme {
                // With an image header the app bar and the content column share a Box and overlap
                // at the top, whereas in the Column the content starts below the bar. Switching
                // this flag moves renderContent to a different branch, so its remembered scroll
                // position and sizes start fresh.
                if (showImageHeader) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        renderContent(showImage = true)
                    }
                } else {
                    Column(modifier = Modifier.fillMaxSize()) {
                        renderContent(showImage = false)
                    }
                }
                // These are emitted after the main layout in this order: the subclass overlay, the
                // loading overlay, then the alert.
                renderContentOverlay()
                animatedLoaderOverlay(isLoadingInOverlay)

                // The alert is composed only while a handler is set and reports itself visible.
                if (alertHandler?.isVisible() == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    /**
     * Besides toggling the title header, this shrinks the body text's top padding to 5.dp.
     */
    val shouldShowTitleHeader: kotlin.Boolean get() = title.isNotEmpty()

    /**
     * Passing an empty string makes the body fall back to plainText.
     */
    fun setHtmlText(html: kotlin.String) {
        htmlString = html
    }

    @Composable
    protected open fun renderTitleHeader() {
        // Keeps the title row as a slot so that subclasses can override renderTitleRow without
        // rebuilding the header.
        titleHeader(
            modifier = Modifier.fillMaxWidth(),
            indicator = showTitleHeaderLine,
            titleRow = {
                renderTitleRow()
            },
            subtitle = subtitle,
        )
    }

    @Composable
    protected open fun ColumnScope.renderTitleRow() {
        titleRow(title = title)
    }

    @Composable
    protected open fun renderImageHeader(
        modifier: Modifier,
        topBarHeight: Dp,
        imageUrl: kotlin.String?,
    ) {
        // The indicator sits 20.dp below the top bar; for example, a 56.dp bar gives an offset of
        // 76.dp. The play button appears for any non-null youtubeUrl, including an empty one.
        imageHeader(
            modifier = modifier,
            imageUrl = imageUrl,
            imageUrls = imageUrls,
            indicatorOffset = 20.dp + topBarHeight,
            overlay = {
                youtubeUrl?.let { YoutubePlayButton(Modifier.align(Alignment.Center), onYoutubePlayClicked) }
                renderImageHeaderOverlay(
                    modifier = Modifier.align(Alignment.BottomStart),
                )
            },
        )
    }

    /**
     * Empty by default; subclasses draw at the bottom-start of the image header.
     */
    @Composable
    protected open fun renderImageHeaderOverlay(
        modifier: Modifier,
    ) {
    }

    @Composable
    protected open fun renderFooterContent() {
    }

    @Composable
    protected open fun renderContentOverlay() {
    }

    /**
     * Renders the HTML if it is non-empty, otherwise the plain text with URL detection, otherwise
     * nothing. Both branches use the same padding.
     */
    @Composable
    protected open fun renderTextContent() {
        if (htmlString.isNotEmpty()) {
            val spannedHtml = rememberRichTextState(text = htmlString)
            RichText(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.horizontalPadding)
                    .padding(
                        top = if (shouldShowTitleHeader) 5.dp else Dimens.verticalPadding,
                        bottom = Dimens.verticalPadding,
                    ),
                text = spannedHtml.annotatedString,
                inlineContent = spannedHtml.inlineContent,
            )
        } else if (plainText.isNotEmpty()) {
            TextWithUrlDetection(
                text = plainText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.horizontalPadding)
                    .padding(
                        top = if (shouldShowTitleHeader) 5.dp else Dimens.verticalPadding,
                        bottom = Dimens.verticalPadding,
                    ),
                style = AppTheme.typography.body,
            )
        }
    }

    @Composable
    protected open fun ColumnScope.renderBelowHeadersContent() {
        renderTextContent()

        // Copied into a local so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val requiredReactionCounts = reactionCounts

        // All three conditions must hold: the constructor flag, loaded reaction counts, and a
        // comment count that is no longer the -1 sentinel.
        if (enableLikesAndComments && requiredReactionCounts != null && commentCount >= 0) {
            LikeAndCommentSummary(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.horizontalPadding),
                showReactionSummary = useReactions,
                reactionCounts = requiredReactionCounts,
                commentCount = commentCount,
                selectedReaction = reaction,
                onReact = { selectedReaction, onDone ->
                    onReact(selectedReaction, onDone)
                },
                onReactionsClicked = {
                    onLikesPressed()
                },
                onCommentClicked = { openAddCommentPage ->
                    onCommentsPressed(openAddCommentPage)
                },
            )
        }
    }

    @Composable
    protected open fun renderContent(
        showImage: Boolean,
    ) {
        // Both sizes start at 0x0 and are filled in by onSizeChanged after the first layout, so
        // the first frame uses the not-yet-measured branch of the alpha calculation.
        val scrollState = rememberScrollState()
        val topBarAndStatusBarSize = remember { mutableStateOf(IntSize(0, 0)) }
        val imageHeaderSize = remember { mutableStateOf(IntSize(0, 0)) }

        // Reading imageHeaderSize.value here makes this scope recompose when the header is
        // measured, which updates the bar alpha.
        renderAppAndStatusBar(
            showImage = showImage,
            scrollState = scrollState,
            topBarAndStatusBarSize = topBarAndStatusBarSize,
            imageHeaderSize = imageHeaderSize.value,
        )

        // weight(1f) gives the refresh area the height left over after the footer.
        Column(modifier = Modifier.fillMaxSize()) {
            if (isContentVisible) {
                renderSwipeRefresh(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    showImage = showImage,
                ) {
                    renderScrollContainer(scrollState = scrollState) {
                        if (showImage) {
                            // Records the measured header height for the alpha calculation, and
                            // converts the bar height from pixels to dp for the indicator offset.
                            renderImageHeader(
                                modifier = Modifier.onSizeChanged { imageHeaderSize.value = it },
                                topBarHeight = withDensity { topBarAndStatusBarSize.value.height.toDp() },
                                imageUrl = imageUrl,
                            )
                        }

                        if (shouldShowTitleHeader) {
                            renderTitleHeader()
                        }

                        renderBelowHeadersContent()
                    }
                    // Placed inside the refresh content so it runs only while the content is
                    // visible.
                    handleScrollState(scrollState = scrollState)
                }
                renderFooterContent()
            }
        }
    }

    @Composable
    protected open fun renderAppAndStatusBar(
        showImage: kotlin.Boolean,
        scrollState: ScrollState,
        topBarAndStatusBarSize: MutableState<IntSize>,
        imageHeaderSize: IntSize,
    ) {
        // Converts the pixel scroll offset to a Float for the overload that does the arithmetic.
        renderAppAndStatusBar(
            showImage = showImage,
            scrollValue = scrollState.value.toFloat(),
            topBarAndStatusBarSize = topBarAndStatusBarSize,
            imageHeaderSize = imageHeaderSize,
        )
    }

    @Composable
    protected open fun renderAppBarActions() {}

    /**
     * Runs in a LaunchedEffect coroutine, so when any effect key changes a running call is
     * cancelled and restarted.
     */
    protected open suspend fun onScrollStateChanged(
        scrollState: ScrollState,
    ) {
    }

    // Notifies subclasses whenever the scroll position or scroll state changes.
    @Composable
    protected open fun handleScrollState(scrollState: ScrollState) {
        // Restarts on every change of scroll offset, scroll-in-progress or can-scroll-forward, and
        // also once on first composition.
        LaunchedEffect(
            key1 = scrollState.value,
            key2 = scrollState.isScrollInProgress,
            key3 = scrollState.canScrollForward,
        ) {
            onScrollStateChanged(scrollState)
        }
    }

    @Composable
    protected open fun renderSwipeRefresh(
        modifier: Modifier,
        showImage: kotlin.Boolean,
        content: @Composable () -> Unit,
    ) {
        // The refresh indicator offset is passed a boolean that is true only when an image header
        // is shown.
        swipeRefreshLayout(
            modifier = modifier,
            refreshing = isRefreshing,
            indicatorOffset = showImage,
            swipeEnabled = isPullToRefreshEnabled,
            onRefreshPulled = { onRefreshPulled() },
            content = content,
        )
    }

    @Composable
    protected open fun renderScrollContainer(
        scrollState: ScrollState,
        childs: @Composable ColumnScope.() -> Unit,
    ) {
        // Modifiers before verticalScroll apply to the fixed viewport. navigationBarsPadding comes
        // after it, so it pads the scrolled content and the inset appears at the end of the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .drawEndFade(scrollState)
                .verticalScroll(scrollState)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            childs()
        }
    }

    @Composable
    protected open fun renderAppAndStatusBar(
        showImage: kotlin.Boolean,
        scrollValue: Float,
        topBarAndStatusBarSize: MutableState<IntSize>,
        imageHeaderSize: IntSize,
    ) {
        // Fade the app bar in while the image header scrolls underneath it.
        val appBarAlpha = if (showImage) {
            // With a 600px header and a 200px bar, a scroll offset of 200 gives 200/400 = 0.5, and
            // 400 or more is capped at 1. Before both are measured, the bar stays fully
            // transparent.
            if (imageHeaderSize.height > 0 && topBarAndStatusBarSize.value.height > 0) {
                min(1f, scrollValue / (imageHeaderSize.height.toFloat() - topBarAndStatusBarSize.value.height))
            } else {
                0f
            }
        } else {
            // Without an image header the bar is always opaque.
            1f
        }

        // Reports its measured size back through the shared state so the image header offset and
        // the alpha use the real bar height. The same alpha drives both the background and the
        // shadow.
        topAppBarAndStatusBarWithPartShadow(
            modifier = Modifier.onSizeChanged { topBarAndStatusBarSize.value = it },
            title = {
                if (appBarTitle.isNotEmpty()) {
                    // Shown only when non-empty, on one line, truncated with an ellipsis.
                    Text(
                        text = appBarTitle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            },
            navigationIcon = if (showBackButton) {
                {
                    backButton(
                        onClick = {
                            onBackButtonClicked()
                        },
                    )
                }
            } else {
                // No navigation icon is passed when the back button is hidden.
                null
            },
            actions = { renderAppBarActions() },
            backgroundColor = AppTheme.colors.topBar.copy(alpha = appBarAlpha),
            shadowAlpha = appBarAlpha,
        )
    }
}
