/*
 * Renders a pull-to-refresh, paged list of bulletins from a BulletinScreenBase view model, along
 * with the card and header drawn for each entry. BulletinItemListPage reads the bulletins, paging
 * flags and scroll target from the view model and builds one BulletinListItemCell per index. Each
 * cell sends clicks, reactions, likes and comment taps back to the view model through lambdas that
 * carry its bulletin. BulletinItemHeader shows the owner's avatar, name and a time line; for an
 * IxvarioOwner with a user, it adds a tappable author name whose character range decides where a
 * tap goes.
 */
package app.bulletin2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.compose.foundation.text.ClickableText as AppClickableText
import app.ui.compose.ZMIcon
import app.ui.compose.LikeAndCommentSummary
import app.ui.compose.ImageSlider
import app.ui.compose.ZMLazyList
import app.ui.compose.TextWithUrlDetection
import components.alertFromHandler
import app.core.AppDimens
import app.compose.extensions.animateScrollToItemIfNeeded
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.formatRelativeTime
import app.compose.extensions.applyDefaults
import app.main.Icons
import app.imageviewer.ImageViewerScreen
import nl.fentevex.base.FentevexMainActivity
import ui.theme.AppTheme

/**
 * The view model owns all list data and state; this page reads it on each recomposition and only
 * forwards events back.
 */
@Composable
fun BulletinItemListPage(viewModel: BulletinScreenBase) {
    BulletinItemListPageAlert(viewModel)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background),
    ) {
        // The same remembered state goes both to the scroll helper and to the list, so a scroll
        // towards viewModel.scrollIndex acts on the list that is shown.
        val scrollState = rememberLazyListState()

        scrollState.animateScrollToItemIfNeeded(viewModel.scrollIndex)

        // Bottom padding adds navBar twice, plus 60dp, plus the Dp in counterState; with a 56dp
        // navBar and a counter of 0dp that gives 172dp. Load-more runs only when shouldLoadMore()
        // returns true, so repeated triggers near the end can be refused by the view model.
        ZMLazyList(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                bottom = AppDimens.navBar + 60.dp + AppDimens.navBar + viewModel.counterState.value
            ),
            lazyListState = scrollState,
            items = viewModel.bulletins,
            isRefreshing = viewModel.isRefreshing,
            onRefresh = {
                viewModel.onRefresh()
            },
            isLoadingMore = viewModel.isRefreshing,
            onShouldLoadMore = {
                if (viewModel.shouldLoadMore()) viewModel.onLoadMore()
            },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            listItemCell = { index ->
                val item = viewModel.bulletins[index]
                BulletinListItemCell(
                    item = item,
                    onClick = { viewModel.onBulletinClicked(it) },
                    onHeaderClicked = { viewModel.onHeaderClicked(it) },
                    onDeleteBulletinItemClicked = { viewModel.onDeleteBulletinItemClicked(it) },
                    onAuthorClicked = {
                        item.user?.let { author -> viewModel.onAuthorClicked(author) }
                    },
                    onReact = { bulletinItem, reaction, callback ->
                        viewModel.onReact(bulletinItem, reaction, callback)
                    },
                    onLikesPressed = { viewModel.onLikesPressed(it) },
                    onCommentsPressed = { bulletinItem, readOnly ->
                        viewModel.onCommentsPressed(bulletinItem, readOnly)
                    },
                )
            },
        )
    }
}


/**
 * The dialog is drawn only while isLoading is true and the dialog exists and is visible; a null
 * dialog makes the comparison with true false, so nothing is drawn.
 */
@Composable
fun BulletinItemListPageAlert(viewModel: BulletinScreenBase) {
    if (viewModel.isLoading) {
        if (viewModel.dialog?.isVisible == true) {
            viewModel.dialog?.let { it1 -> alertFromHandler(it1) }
        }
    }
}

/**
 * Every callback receives the same item this cell was built with; onAuthorClicked takes no
 * argument because the caller captures the author.
 */
@Composable
@NonSkippableComposable // the item is changed in place by a reaction, so the same instance must redraw
fun BulletinListItemCell(
    item: Bulletin,
    onClick: (Bulletin) -> Unit,
    onHeaderClicked: (Bulletin.Owner) -> Unit,
    onDeleteBulletinItemClicked: (Bulletin) -> Unit,
    onAuthorClicked: () -> Unit,
    onReact: (Bulletin, ReactionType?, () -> Unit) -> Unit,
    onLikesPressed: (Bulletin) -> Unit,
    onCommentsPressed: (Bulletin, Boolean) -> Unit,
) {

    // The shadow is drawn before the white background. Because clickable comes before padding, the
    // padding area also counts as part of the tappable card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawColoredShadow(alpha = 0.05f, borderRadius = 10.dp, offsetY = 2.dp)
            .background(Color.White)
            .clickable { onClick(item) }
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 6.dp),
    ) {

        // The header gets argument-free lambdas that close over item, so it passes item.owner or
        // item to the page's callbacks without knowing their shapes.
        BulletinItemHeader(
            item = item,
            onHeaderClicked = {
                onHeaderClicked(item.owner)
            },
            onDeleteClicked = {
                onDeleteBulletinItemClicked(item)
            },
            onAuthorClicked = {
                onAuthorClicked()
            },
        )

        Spacer(modifier = Modifier.height(15.dp))
        // The body text is capped at two lines with an ellipsis, which keeps card heights in the
        // list bounded.
        Text(
            text = item.text,
            color = AppTheme.colors.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = AppTheme.typography.body,
        )
        Spacer(modifier = Modifier.height(15.dp))

        // The title goes through URL detection and is capped at three lines.
        TextWithUrlDetection(
            text = item.title,
            modifier = Modifier.fillMaxWidth(),
            style = AppTheme.typography.caption,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )

        // The image block, including its 20dp gap, appears only when images exist, so text-only
        // bulletins stay compact.
        if (item.images.isNotEmpty()) {
            Spacer(modifier = Modifier.height(20.dp))

            // The context is read during composition because CompositionLocal values cannot be
            // read inside the click lambda.
            val context = LocalContext.current
            val imageModel = item.images.map { image -> image.url }
            ImageSlider(
                modifier = Modifier.clip(AppTheme.shapes.rounded),
                imageUrls = imageModel,
                onImageClicked = { imageUrl ->
                    if (context is FentevexMainActivity) {
                        // Navigation happens only when the context is a FentevexMainActivity; in
                        // any other host the tap does nothing. The viewer gets the full URL list,
                        // plus the tapped URL to start on.
                        context.navigator.push(
                            ImageViewerScreen(
                                imageUrls = item.images.map { image -> image.url },
                                imageUrlToStartOn = imageUrl,
                            )
                        )
                    }
                }
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The onDone callback is passed through unchanged, so the view model decides when a
        // reaction counts as finished.
        LikeAndCommentSummary(
            Modifier.fillMaxWidth(),
            true,
            item.reactionCounts,
            item.commentCount,
            item.reaction,
            { reaction, onDone -> onReact(item, reaction, onDone) },
            { onLikesPressed(item) },
        ) { readOnly ->
            onCommentsPressed(item, readOnly)
        }
    }
}

/**
 * onDeleteClicked is nullable so a caller can hide the delete icon; the modifier applies to the
 * outer row only.
 */
@Composable
fun BulletinItemHeader(
    modifier: Modifier = Modifier,
    item: Bulletin,
    onHeaderClicked: () -> Unit,
    onDeleteClicked: (() -> Unit)?,
    onAuthorClicked: () -> Unit,
) {
    // Clipping comes before clickable, so the press ripple stays inside the rounded shape.
    Row(
        modifier = modifier
            .clip(AppTheme.shapes.rounded)
            .clickable { onHeaderClicked() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(item.ownerImageUrl)
                .applyDefaults(AppTheme.images.placeholderRes)
                .build(),
            contentDescription = null,
            modifier = Modifier
                .size(50.dp)
                .clip(AppTheme.shapes.rounded),
            contentScale = ContentScale.Crop,
        )
        Spacer(modifier = Modifier.width(11.dp))

        // weight(1f) gives this column the width left between the avatar and the delete icon, so
        // long text ellipsizes instead of pushing the icon out.
        Column(modifier = Modifier.weight(1f)) {
            // This holds the owner name's laid-out line count from onTextLayout and drives the
            // time line's maxLines below. On the first layout it is 0, so the time line may take
            // two lines until the name is measured and a recomposition follows.
            var lineCount by remember { mutableStateOf(0) }

            Text(
                text = item.ownerName,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                onTextLayout = { lineCount = it.lineCount },
                style = AppTheme.typography.body,
            )
            Spacer(modifier = Modifier.height(3.dp))

            val time = item.offsetDateTime
            val timeText = time.formatRelativeTime { item.createdAtDisplay }

            // Character range of the author name inside the annotated text
            var authorStart = 0
            // While both ends stay 0 the range is empty, so no offset falls inside it and every
            // tap goes to the header.
            var authorEnd = 0
            val builder = AnnotatedString.Builder()
            builder.append(timeText)
            // An author is shown only when the owner is an IxvarioOwner and item.user is non-null.
            val author = item.user?.takeIf { item.owner is Bulletin.IxvarioOwner }
            if (author != null) {
                builder.append("  \u2022  ")
                // The start is taken after the separator is appended, so taps on the separator go
                // to the header. For example, six characters of time text plus the five-character
                // separator give a start of 11, and a three-letter name gives an end of 14.
                authorStart = builder.length
                builder.append(
                    AnnotatedString(
                        author.displayName,
                        SpanStyle(textDecoration = TextDecoration.Underline),
                    )
                )
                authorEnd = builder.length
            }

            // The range check is half-open, start <= offset < end, so only offsets on the
            // underlined name call onAuthorClicked. A name that wraps to two lines limits this
            // text to one line.
            AppClickableText(
                text = builder.toAnnotatedString(),
                style = AppTheme.typography.small,
                overflow = TextOverflow.Ellipsis,
                // Keep the header to three lines in total
                maxLines = if (lineCount >= 2) 1 else 2,
                onClick = { offset ->
                    if (authorStart <= offset && offset < authorEnd) {
                        onAuthorClicked()
                    } else {
                        onHeaderClicked()
                    }
                },
            )
        }

        // The icon appears only when the bulletin allows deletion and the caller supplied a
        // handler.
        if (item.canDelete && onDeleteClicked != null) {
            Spacer(modifier = Modifier.width(11.dp))
            // Because clickable comes before padding, the touch area is 32dp (24dp plus 4dp on
            // each side), while alpha draws the icon at 70% opacity.
            ZMIcon(
                Modifier
                    .clip(AppTheme.shapes.rounded)
                    .clickable(role = Role.Button) { onDeleteClicked() }
                    .alpha(0.7f)
                    .padding(4.dp)
                    .size(24.dp),
                Icons.delete,
            )
        }
    }
}
