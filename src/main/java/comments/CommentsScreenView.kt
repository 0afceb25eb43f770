/*
 * Shows a comment thread with a composer for new comments, built in Compose inside the inherited
 * composeView. The inherited items list is drawn one cell per index by renderItem, with pull to
 * refresh, a top bar and an empty state also taken from the base class. Typed text lives in
 * newCommentValueState, which mentionHandler shares, reads and rewrites, so every edit and mention
 * insertion goes through the handler. The host learns of user actions only through the callback
 * properties and drives the screen back through newCommentValue and showFullScreenLoader.
 */
package comments

import ui.theme.provideTheme
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.BasicTextField as CustomBasicTextField
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.main.R
import nl.fentevex.base.screens.base.BaseListScreenView
import app.ixvario.model.Member
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.compose.extensions.clickableRipple
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.conditional
import app.compose.extensions.formatRelativeTime
import app.ui.compose.inputBackground
import app.compose.extensions.applyDefaults
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMIcon
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.AnimatedLoaderOverlay
import app.compose.extensions.bringIntoViewAfterImeAnimation
import app.core.AppDimens
import mentions.MentionHandler
import richtext.spans.LinkedText
import ui.theme.AppTheme
import app.ui.compose.LoaderOverlay
import app.compose.extensions.coloredShadow

/**
 * autoFocus is read only when the composer is composed, where it asks for keyboard focus on the
 * text field once.
 */
class CommentsScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val autoFocus : Boolean
) : BaseListScreenView<Comment>(context, lifecycleOwner) {

    /**
     * The single source of the composer text; mentionHandler is handed this same state object, so
     * the field, the send button and the mention suggestions all reflect one value.
     */
    val newCommentValueState = mutableStateOf(TextFieldValue(""))

    /**
     * Backed by snapshot state so that setting showFullScreenLoader from outside composition
     * recomposes the overlay.
     */
    private val showFullScreenLoaderState = mutableStateOf(false)

    /**
     * Reads and writes go straight to the shared state; writing here replaces the whole
     * TextFieldValue, including selection, as seen by mentionHandler too.
     */
    var newCommentValue: TextFieldValue
        get() = newCommentValueState.value
        set(value) {
            newCommentValueState.value = value
        }

    var showFullScreenLoader: Boolean
        get() = showFullScreenLoaderState.value
        set(value) {
            showFullScreenLoaderState.value = value
        }

    /**
     * All callbacks start as no-ops, so taps do nothing until the host assigns them.
     */
    var onMentionClicked: (userId: String) -> Unit = {}
    var onSendMessageClicked: () -> Unit = {}
    var onDeleteMessageClicked: (comment: Comment) -> Unit = {}
    var onUserImageClicked: (user: Member) -> Unit = {}
    var onUserHeaderClicked: (user: Member) -> Unit = {}

    /**
     * Created on first access, which is the init block below, so the handler exists before
     * setContent composes anything that reads it.
     */
    val mentionHandler : MentionHandler by lazy { MentionHandler(newCommentValueState) }

    init
    {
        // Points the handler's state field at this view's state object again after construction.
        mentionHandler.textFieldValueState = newCommentValueState

        // The whole screen tree: a column of top bar, a weighted list area and the composer,
        // followed by the loader and the alert, which are listed after the column.
        composeView.setContent {
            AppTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.background)
                ) {
                    renderTopBar()
                    // Weight 1f gives the list area all height left between top bar and composer;
                    // the mention list sits inside this Box so its dimming and suggestions cover
                    // the comments but never the composer.
                    Box(
                        modifier = Modifier.weight(1f)
                    ) {
                        // Refresh indicator follows the inherited isRefreshing flag; a pull calls
                        // onRefreshPulled, and the indicator stops only once isRefreshing changes.
                        SwipeRefresh(
                            state = rememberSwipeRefreshState(isRefreshing),
                            onRefresh = { onRefreshPulled() }
                        ) {
                            renderEmptyState()
                            renderLazyList()
                        }
                        MentionOptionsLazyList()
                    }
                    NewCommentView()
                }

                // Covers the screen in grey while showFullScreenLoader is true.
                LoaderOverlay(showFullScreenLoader, Color.Gray)

                // The alert is composed only while a handler is set and reports isShowing;
                // otherwise nothing is emitted.
                if (alertHandler?.isShowing == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    /**
     * Keys by comment id so remembered per-cell state, such as the mention text and name line
     * count, follows the comment when items are inserted or removed; an index past the end falls
     * back to its string, e.g. index 5 with three items gives "5".
     */
    override val lazyListKeyFunc: (Int) -> Any
        get() = { index -> items.getOrNull(index)?.id ?: index.toString() }

    @Composable
    override fun renderItem(index: Int) {
        val comment = items[index]
        // Same as the default shape but with square top corners, so only the last cell's bottom
        // corners are rounded and the list ends like a card.
        val lastCellShape = AppTheme.shapes.default.copy(topStart = CornerSize(0), topEnd = CornerSize(0))
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .background(Color.White)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .conditional(index == items.lastIndex) {
                        clip(lastCellShape)
                    }
                    .background(Color.White)
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding)
            ) {
                // The header row and the avatar each have their own clickable; a tap on the avatar
                // reaches onUserImageClicked, while a tap elsewhere on the row reaches
                // onUserHeaderClicked.
                Row(
                    modifier = Modifier
                        .clip(AppTheme.shapes.medium)
                        .clickable {
                            onUserHeaderClicked(comment.user)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(comment.user.imageUrl)
                            .applyDefaults(AppTheme.images.avatarPlaceholderRes)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier
                            .size(50.dp)
                            .clip(AppTheme.shapes.medium)
                            .clickable {
                                onUserImageClicked(comment.user)
                            },
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(11.dp))
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        // The date gets a single line when the name already takes two
                        var nameLineCount by remember { mutableStateOf(0) }
                        // onTextLayout stores the measured line count, and that state change
                        // recomposes the date below with its new limit: a name wrapping to 2 lines
                        // caps the date at 1, a 1-line name allows 2.
                        Text(
                            text = comment.user.displayName,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            onTextLayout = {
                                nameLineCount = it.lineCount
                            },
                            style = AppTheme.typography.subtitle
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = comment.createdAt.formatRelativeTime(),
                            color = AppTheme.colors.textSecondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (nameLineCount >= 2) 1 else 2,
                            style = AppTheme.typography.caption
                        )
                    }
                    Spacer(modifier = Modifier.width(11.dp))
                    // The delete icon is shown only for comments whose canDelete is true, and
                    // passes the whole comment to the callback.
                    if (comment.canDelete) {
                        ZMIcon(
                            Modifier
                                .clip(AppTheme.shapes.medium)
                                .clickable(role = Role.Button) {
                                    onDeleteMessageClicked(comment)
                                }
                                .alpha(0.7f)
                                .padding(4.dp)
                                .size(24.dp),
                            R.drawable.ic_delete
                        )
                    }
                }
                Spacer(modifier = Modifier.height(18.dp))
                // Built once per cell and filled from comment.comment; the click lambda reads the
                // onMentionClicked property at tap time, so a callback assigned later by the host
                // is still the one invoked.
                val commentText = remember {
                    MentionTextState(onMentionClicked = { userId ->
                        onMentionClicked(userId)
                    }).also {
                        it.setText(comment.comment)
                    }
                }
                LinkedText(
                    Modifier.fillMaxWidth(),
                    commentText.text,
                    onClick = commentText.onClick
                )
            }
            // Dividers separate cells and are skipped after the last one; the start indent matches
            // the cell's horizontal padding.
            if (index != items.lastIndex) {
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = AppDimens.horizontalPadding
                )
            }
        }
    }

    @Composable
    private fun MentionOptionsLazyList() {
        // derivedStateOf turns the two handler reads into one boolean, so both animations below
        // switch only when the combined result flips: an active mention with no suggestions shows
        // nothing.
        val showMentionOptions by remember {
            derivedStateOf {
                mentionHandler.isMentionActive && mentionHandler.suggestionsState.isNotEmpty()
            }
        }

        // Dims the content behind the mention suggestions
        AnimatedVisibility(
            visible = showMentionOptions,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
            )
        }

        // The list enters from half its own height below and leaves the same way; for a 300 px
        // tall list it starts 150 px lower while fading in.
        AnimatedVisibility(
            visible = showMentionOptions,
            enter = fadeIn() + slideInVertically(initialOffsetY = { it / 2 }),
            exit = slideOutVertically(targetOffsetY = { it / 2 }) + fadeOut()
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // The weighted spacer pushes the suggestions to the bottom of the list area, and
                // the 100 dp top padding keeps at least that much of the dimmed comments visible
                // above them.
                Spacer(modifier = Modifier.weight(1f))
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 100.dp, end = 0.dp, bottom = 0.dp)
                        .drawColoredShadow(borderRadius = 8.dp, offsetY = (-2).dp, shadowRadius = 10.dp)
                        .clip(
                            AppTheme.shapes.medium.copy(
                                bottomStart = CornerSize(0),
                                bottomEnd = CornerSize(0)
                            )
                        )
                        .background(Color.White)
                        .animateContentSize()
                ) {
                    // Row count is read from suggestionsState on each composition; tapping a row
                    // hands the member to insertMention, which rewrites the shared text state.
                    items(mentionHandler.suggestionsState.size) { index ->
                        val member = mentionHandler.suggestionsState[index] as Member
                        ImageTextSubtitleCell(
                            image = member.imageUrl,
                            title = member.displayName,
                            subtitle = member.subtitle,
                            onClick = {
                                mentionHandler.insertMention(member)
                            }
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun NewCommentView() {
        // The composer draws its own background with an upward shadow, so it reads as a bar above
        // the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .coloredShadow(color = Color.Black, alpha = 0.1f, offsetY = (-2).dp, blurRadius = 12.dp)
                .background(AppTheme.colors.background)
                .paddingBottomNavigationBarsWithImeComparedToWindow()
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 25.dp, vertical = 10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val focusRequester = FocusRequester()
                    val focusManager = LocalFocusManager.current
                    // LaunchedEffect keyed on Unit runs once while this composable stays in
                    // composition, so focus is requested on first show and not again on
                    // recomposition.
                    if (autoFocus) {
                        LaunchedEffect(Unit) {
                            focusRequester.requestFocus()
                        }
                    }
                    // Composed before the text field on every pass, ahead of the field reading
                    // newCommentValue.
                    mentionHandler.HandleProgrammaticallyTextChange()

                    // Edits are not written to state directly; they go to updateTextFieldValue, so
                    // the field displays whatever value the handler stores, and mentions are
                    // styled through the handler's visual transformation.
                    CustomBasicTextField(
                        value = newCommentValue,
                        onValueChange = { mentionHandler.updateTextFieldValue(newTextFieldValue = it) },
                        modifier = Modifier
                            .weight(1f)
                            .bringIntoViewAfterImeAnimation()
                            .fillMaxWidth()
                            .inputBackground(true)
                            .focusRequester(focusRequester),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        singleLine = false,
                        visualTransformation = mentionHandler.getMentionTransformation(),
                        decorationBox = { innerTextField ->
                            Box(
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Hint stays laid out, only hidden once text is typed
                                Text(
                                    stringResource(R.string.comment_hint),
                                    Modifier.alpha(if (newCommentValue.text.isEmpty()) 1f else 0f),
                                    color = AppTheme.colors.inputHint
                                )
                                // The field is drawn after the hint in the same Box, so typed text
                                // lies over the hint's spot; the hint keeps its size at alpha 0,
                                // so the field's height does not shrink when typing starts.
                                innerTextField()
                            }
                        }
                    )
                    Spacer(modifier = Modifier.width(18.dp))
                    // Enabled, fully opaque and tinted with the accent only when the text is not
                    // blank; text of only spaces counts as blank and gives the disabled tint at
                    // alpha 0.3. A send calls the host callback and then drops focus, and the text
                    // itself is not cleared here.
                    Image(
                        painter = painterResource(R.drawable.ic_send),
                        contentDescription = null,
                        modifier = Modifier
                            .size(32.dp)
                            .clickableRipple(false, !newCommentValue.text.isBlank(), 26.dp) {
                                onSendMessageClicked()
                                focusManager.clearFocus()
                            }
                            .alpha(if (!newCommentValue.text.isBlank()) 1f else 0.3f),
                        colorFilter = ColorFilter.tint(
                            if (!newCommentValue.text.isBlank())
                                AppTheme.colors.accent
                            else
                                AppTheme.colors.buttonDisabled
                        )
                    )
                }
            }
        }
    }

}
