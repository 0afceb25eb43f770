/*
 * Renders a scrollable news feed in Jetpack Compose on top of a generic list screen base. It adds
 * a top bar, an optional floating "post" button and one card per news item. Host code configures
 * the screen by setting the Boolean flags and assigning the callback properties. The flags are
 * backed by Compose state, so changing them recomposes the parts that read them. The
 * extraBottomPadding state is handed to the list's bottom-inset modifier and is also read as list
 * content padding and as extra lift for the floating button, so both stay clear of the same bottom
 * area.
 */
package news

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.core.AppConfig
import app.core.AppDimens
import app.screens.ScreenView
import app.ui.compose.LikeAndCommentSummary
import app.ui.compose.OnLocalLifecycleEvent
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationManagerButtonIfNeeded
import app.ui.compose.NavigationSearchButton
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.ImageSlider
import app.ui.compose.StateChangeEffect
import app.ui.compose.topAppBarAndStatusBar
import ui.theme.AppTheme
import app.bulletin2.ReactionCounts
import app.bulletin2.ReactionType
import app.main.R
import nl.fentevex.base.screens.base.BaseListScreenView
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import kotlinx.coroutines.launch
import app.ui.compose.stateChangeEffect

class NewsScreenView(context: Context, lifecycleOwner: LifecycleOwner): BaseListScreenView<NewsItem>(context, lifecycleOwner) {
    /**
     * Backing Compose state, so that assigning showSearchAction from outside recomposes the top
     * bar actions that read it.
     */
    private val showSearchActionState = mutableStateOf(false)
    var showSearchAction:Boolean
        set(it) {
            showSearchActionState.value = it
        }
        get() = showSearchActionState.value

    /**
     * Backing Compose state, so that toggling showFloatingActionButton adds or removes the button
     * on the next recomposition.
     */
    private val showFloatingActionButtonState = mutableStateOf(false)
    var showFloatingActionButton:Boolean
        set(it) {
            showFloatingActionButtonState.value = it
        }
        get() = showFloatingActionButtonState.value

    /**
     * Bottom inset in dp, starting at 0; it is shared by the list modifier, the list content
     * padding and the floating button padding.
     */
    val extraBottomPadding: MutableState<Dp> = mutableStateOf(0.dp)

    @Composable
    override fun lazyListContentPadding(): PaddingValues {
        // Only the bottom is padded, so the last card can scroll above the bottom inset while the
        // top edge stays flush.
        return PaddingValues(bottom = extraBottomPadding.value)
    }

    @Composable
    override fun renderTopBar() {
        // Holds the result of AppConfig.isNotificationsEnabled(); it is read only to decide
        // whether the notifications button is shown.
        val darkIcons = remember {
            mutableStateOf(AppConfig.isNotificationsEnabled())
        }
        // Re-read on every ON_START, so a change to the setting made while the screen was stopped
        // appears when the user returns.
        OnLocalLifecycleEvent { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                darkIcons.value = AppConfig.isNotificationsEnabled()
            }
        }
        // The back button takes precedence over the notifications button; when neither applies,
        // null leaves the bar without a navigation icon.
        val navigationFunctions: @Composable (() -> Unit)? = when {
            showBackButton ->
                {
                    @Composable {
                        NavigationBackButton(onClick = {onBackButtonClicked()})
                    }
                }
            darkIcons.value ->
                {
                    @Composable {
                        TopAppBarNotificationsButton(onClick = {onNotificationsActionClicked()})
                    }
                }
            else ->
                null
        }
        topAppBarAndStatusBar(
            title = { Text(title) },
            navigationIcon = navigationFunctions,
            actions = {
                if (showSearchAction) {
                    NavigationManagerButtonIfNeeded(onClick = { onManagerActionClicked() })
                    NavigationSearchButton(onClick = { onSearchActionClicked() })
                }
            }
        )
    }
    @Composable
    override fun renderContent() {
        // The Box lets the button overlay the list drawn by super.renderContent(); it is drawn
        // second, so it sits on top.
        Box(modifier = Modifier.fillMaxSize()) {
            super.renderContent()
            if (showFloatingActionButton) {
                // The two padding calls add up, so the button clears both the screen margin and
                // the bottom inset, for example 16dp margin plus 48dp inset gives 64dp from the
                // bottom.
                FloatingActionButton(
                    onClick = { onShowPostNewsScreen() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(horizontal = AppDimens.screenHorizontalPadding, vertical = AppDimens.screenVerticalPadding)
                        .padding(bottom = extraBottomPadding.value)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = null
                    )
                }
            }
        }
    }
    @Composable
    override fun renderLazyList() {
        val listState = rememberLazyListState()
        val coroutineScope = rememberCoroutineScope()

        // Hands the list state to the base class's scroll handling.
        handleScrolled(listState)
        // The effect re-runs when scrollToIndex changes, and a negative value means no pending
        // request. The index is copied and the field reset to -1 before launching, so each request
        // is used once and a later request for the same index changes the key again. For example,
        // 5 becomes the local value 5, the field becomes -1, and the list animates to item 5.
        stateChangeEffect(scrollToIndex) {
            if (scrollToIndex >= 0) {
                val index = scrollToIndex
                scrollToIndex = -1
                coroutineScope.launch {
                    listState.animateScrollToItem(index)
                }
            }
        }

        // spacedBy(10.dp) puts a fixed 10dp gap between cards.
        LazyColumn(
            modifier = Modifier.fillMaxSize().paddingBottomNavigationBarsWithImeComparedToWindow(extraBottomPadding),
            state = listState,
            contentPadding = lazyListContentPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys use the item id, so per-item state follows an item when the list shifts.
            // Positions with no entry in items fall back to their index.
            items(
                count = getItemCount(),
                key = { index -> items.getOrNull(index)?.id ?: index },
            ) { index ->
                renderLazyCell(index)
            }
        }
    }
    @Composable
    override fun renderItem(index: Int) {
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .drawColoredShadow()
                .background(Color.White)
        ) {
            // The bottom padding shrinks to 6dp when the like and comment row follows, and is 18dp
            // otherwise, matching the other sides.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onItemClicked(item) }
                    .padding(
                        start = 18.dp,
                        top = 18.dp,
                        end = 18.dp,
                        bottom = if (AppConfig.showLikeAndComment()) 6.dp else 18.dp
                    )
            ) {
                // first show optional picture
                if (item.media.isNotEmpty()) {
                    // Clips the slider to the theme's medium shape and centres the play overlay on
                    // it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppTheme.shapes.medium),
                        contentAlignment = Alignment.Center
                    ) {
                        ImageSlider(
                            imageUrls = item.media.map { it.url },
                            onImageClicked = { url ->
                                if (item.hasYoutube) {
                                    onShowYoutubeScreen(item.youtubeCode)
                                } else {
                                    onShowImageScreen(item, url)
                                }
                            }
                        )
                        if (item.hasYoutube) {
                            // Drawn after the slider, so the play icon appears on top of the
                            // images.
                            Image(
                                painter = painterResource(R.drawable.ic_play),
                                contentDescription = null,
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }
                    // This gap exists only when media is shown, so cards without pictures start
                    // directly with the title.
                    Spacer(modifier = Modifier.height(15.dp))
                }
                // then show title date & body
                Text(
                    text = item.title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTheme.typography.headline,
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = item.displayDate,
                    color = AppTheme.colors.subtitle,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The rich text state is remembered for this composition and supplies both the
                // annotated text and its inline content.
                val richText = rememberRichTextState(text = item.text)
                // The body is cut to three lines with an ellipsis; the full text is reached
                // through onItemClicked.
                RichText(
                    modifier = Modifier.fillMaxWidth(),
                    text = richText.annotatedString,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    inlineContent = richText.inlineContent
                )
                // Reads the same setting as the padding choice above, so the spacing and the row
                // appear or disappear together.
                if (AppConfig.showLikeAndComment()) {
                    Spacer(modifier = Modifier.height(20.dp))
                    // Only the like count is supplied, and the per-type summary is turned off.
                    val reactionCounts = ReactionCounts(like = item.likeCount)
                    // Converts the item's liked flag into the selected reaction, or null when none
                    // applies.
                    val reactionType: ReactionType? = ReactionType.fromFlag(item.liked)
                    LikeAndCommentSummary(
                        modifier = Modifier.fillMaxWidth(),
                        showReactionSummary = false,
                        reactionCounts = reactionCounts,
                        commentCount = item.commentCount,
                        selectedReaction = reactionType,
                        onReact = { _, onDone ->
                            onLikePressed(item, onDone)
                        },
                        onReactionsClicked = {
                            onLikesPressed(item)
                        },
                        onCommentClicked = { openKeyboard ->
                            onCommentsPressed(item, openKeyboard)
                        }
                    )
                }
            }
        }
    }

    /**
     * The callbacks default to no-ops, so taps do nothing until the host assigns a handler.
     */
    var onSearchActionClicked: () -> Unit = {}
    var onManagerActionClicked: () -> Unit = {}
    var onLikePressed: (NewsItem, () -> Unit) -> Unit = { _, _ -> }
    var onLikesPressed: (NewsItem) -> Unit = {}
    var onCommentsPressed: (NewsItem, Boolean) -> Unit = { _, _ -> }
    var onShowImageScreen: (NewsItem, String) -> Unit = { _, _ -> }
    /**
     * Takes the item's youtubeCode, which may be null.
     */
    var onShowYoutubeScreen: (String?) -> Unit = {}
    var onShowPostNewsScreen: () -> Unit = {}
    var onNotificationsActionClicked: () -> Unit = {}

}
