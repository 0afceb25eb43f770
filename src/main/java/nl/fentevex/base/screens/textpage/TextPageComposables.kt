/*
 * Builds the Compose screen for a text page: a pull-to-refresh wrapper around a scrolling column
 * that shows an optional header image, an optional title and the page's rich text. textPageView
 * drives the flow, handing its content to swipeRefreshLayout and composing imageHeader and
 * titleHeader inside one shared ScrollState. imageHeader shows either an image slider or a single
 * cropped image; without a custom click handler, a tap pushes an ImageViewerScreen through the
 * main activity's navigator. The smaller helpers supply the text styles, a play button, and a
 * modifier that fades the bottom edge while more content remains below.
 */
package nl.fentevex.base.screens.textpage

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.compose.extensions.applyOptions
import app.compose.extensions.withDensity
import app.imageviewer.ImageViewerScreen
import app.main.Icons
import app.ui.compose.ImageSlider
import app.ui.compose.verticalScrollbar
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import nl.fentevex.base.FentevexMainActivity
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import app.core.AppDimens
import ui.theme.AppTheme

/**
 * Text page composable
 */
@Composable
fun textPageView(
    page: TextPage?,
    isLoading: Boolean,
    refreshing: Boolean,
    onRefreshPulled: () -> Unit
) {
    // isLoading drives the spinner's state, while the refreshing flag only chooses whether the
    // indicator is pushed below the status bar.
    swipeRefreshLayout(
        modifier = Modifier.fillMaxSize(),
        refreshing = isLoading,
        indicatorOffset = refreshing,
        onRefreshPulled = onRefreshPulled
    ) {
        // The scrollbar and verticalScroll read the same ScrollState, so the scrollbar follows the
        // real scroll position.
        val scrollState = rememberScrollState()
        Column(
            Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .verticalScrollbar(state = scrollState)
                .verticalScroll(state = scrollState)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start
        ) {
            // When page is null the column stays empty, but pull-to-refresh still works, so a
            // failed load can be retried.
            if (page != null) {
                if (!page.getImageUrl().isNullOrEmpty()) {
                    // An empty list makes imageHeader take its single-image branch. No description
                    // or click handler is passed, so a tap opens the image viewer for this URL.
                    imageHeader(imageUrl = page.getImageUrl(), imageUrls = emptyList())
                }
                // Keyed on the title, so the emptiness check runs again only when the title string
                // changes.
                val hasTitle = remember(page.getTitle()) { page.getTitle().isNotEmpty() }
                if (hasTitle) {
                    titleHeader(
                        modifier = Modifier.fillMaxWidth(),
                        indicator = false,
                        titleRow = { titleRow(title = page.getTitle()) },
                        subtitle = null
                    )
                }
                val richTextState = rememberRichTextState(text = page.getText())
                // With a title, the top gap is only 5dp because titleHeaderLayout already adds
                // 10dp below itself. Without a title, the standard vertical padding is used.
                RichText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppDimens.horizontalPadding)
                        .padding(
                            top = if (hasTitle) 5.dp else AppDimens.verticalPadding,
                            bottom = AppDimens.verticalPadding
                        ),
                    text = richTextState.annotatedString,
                    inlineContent = richTextState.inlineContent
                )
            }
        }
    }
}

/**
 * The subtitle string becomes a composable lambda only when it is non-empty. Otherwise null is
 * passed, and the layout adds neither a spacer nor text.
 */
@Composable
fun titleHeader(
    modifier: Modifier = Modifier,
    indicator: Boolean,
    titleRow: @Composable ColumnScope.() -> Unit,
    subtitle: String?
) = titleHeaderLayout(
    modifier = modifier,
    indicator = indicator,
    titleRow = titleRow,
    subtitle = if (!subtitle.isNullOrEmpty()) {
        {
            if (!subtitle.isNullOrEmpty()) {
                Spacer(Modifier.height(2.dp))
                // weight is available here because the lambda runs in the title column's
                // ColumnScope.
                subtitleText(modifier = Modifier.weight(1f), subtitle = subtitle)
            }
        }
    } else null
)

@Composable
fun titleHeaderLayout(modifier: Modifier = Modifier, indicator: Boolean, titleRow: @Composable (ColumnScope.() -> Unit), subtitle: @Composable (ColumnScope.() -> Unit)? = null) {
    // IntrinsicSize.Min limits the row to its content's height, so the indicator's fillMaxHeight
    // matches the title column instead of growing unbounded.
    Row(modifier
        .height(IntrinsicSize.Min)
        .padding(horizontal = AppDimens.horizontalPadding)
        .padding(
            top = AppDimens.verticalPadding,
            bottom = 10.dp
        ), verticalAlignment = Alignment.CenterVertically) {
        // The indicator is a 3dp accent bar with fully rounded ends, followed by a 15dp gap before
        // the text.
        if (indicator) {
            Box(
                Modifier
                    .background(color = AppTheme.colors.accent, shape = RoundedCornerShape(50))
                    .width(3.dp)
                    .fillMaxHeight()
            )
            Spacer(Modifier.width(15.dp))
        }
        Column(Modifier.fillMaxWidth()) {
            titleRow()
            // The subtitle is invoked with the column as receiver, so it can use ColumnScope
            // modifiers.
            subtitle?.invoke(this)
        }
    }
}

@Composable
fun titleRow(modifier: Modifier = Modifier, title: String) {
    Text(
        modifier = modifier,
        text = title,
        color = AppTheme.colors.text,
        style = AppTheme.typography.headline
    )
}

@Composable
fun subtitleText(modifier: Modifier = Modifier, subtitle: String) {
    // The colour is derived from the surrounding content colour at 70% alpha, not from the theme's
    // text colour, so it follows whatever colour the caller provides.
    Text(
        modifier = modifier,
        text = subtitle,
        color = LocalContentColor.current.copy(alpha = 0.7f),
        style = AppTheme.typography.subtitle,
    )
}

@Composable
fun swipeRefreshLayout(
    modifier: Modifier,
    refreshing: Boolean,
    indicatorOffset: Boolean = false,
    swipeEnabled: Boolean = true,
    onRefreshPulled: () -> Unit,
    content: @Composable () -> Unit
) {
    val refreshState = rememberSwipeRefreshState(isRefreshing = refreshing)
    val statusBars = WindowInsets.statusBars
    if (indicatorOffset) {
        // Keeps the refresh indicator below the status bar
        val statusBarHeight: Dp = withDensity { statusBars.getTop(this).toDp() }
        val swipeOffset = PaddingValues(top = statusBarHeight + 40.dp)
        // clipIndicatorToPadding = false lets the indicator draw inside that top padding area
        // instead of being cut off.
        SwipeRefresh(refreshState, {
            onRefreshPulled()
        }, modifier, swipeEnabled = swipeEnabled, indicatorPadding = swipeOffset, indicator = { state, trigger ->
            SwipeRefreshIndicator(state, trigger)
        }, clipIndicatorToPadding = false, content = content)
    } else {
        // This branch uses SwipeRefresh's default indicator placement and padding.
        SwipeRefresh(refreshState, {
            onRefreshPulled()
        }, modifier, swipeEnabled = swipeEnabled, content = content)
    }

}

@Composable
fun imageHeader(modifier: Modifier = Modifier, imageUrl : String?, imageUrls : List<String>, description: String? = null, onImageClick: (() -> Unit)? = null, indicatorOffset: Dp? = null, overlay: (@Composable (BoxScope.() -> Unit))? = null) {
    val context = LocalContext.current
    // A custom click needs both a non-empty description and a handler. A handler alone is ignored,
    // and taps fall through to the image viewer.
    val hasClick = !description.isNullOrEmpty() && onImageClick != null
    // The header is always 1.5 times as wide as it is tall. A 360dp-wide screen gives a 240dp-high
    // header.
    Box(modifier = modifier.fillMaxWidth().aspectRatio(1.5f)) {
        // A non-empty list takes priority over imageUrl, which is then not shown.
        if (!imageUrls.isNullOrEmpty()) {
            ImageSlider(modifier = modifier, imageUrls = imageUrls, onImageClicked = {
                if (hasClick) {
                    onImageClick?.invoke()
                } else {
                    (context as? FentevexMainActivity)?.navigator?.push(
                        ImageViewerScreen(
                            imageUrls,
                            it
                        )
                    )
                }
            })
        } else {
            // With no URL and no custom click, the image is not clickable, so the placeholder
            // cannot open an empty viewer.
            val isClickable = hasClick || !imageUrl.isNullOrEmpty()
            val clickableModifier = Modifier.fillMaxSize().clickable(enabled = isClickable, onClick = {
                if (hasClick) {
                    onImageClick?.invoke()
                } else if (!imageUrl.isNullOrEmpty()) {
                    (context as? FentevexMainActivity)?.navigator?.push(
                        ImageViewerScreen(
                            imageUrl
                        )
                    )
                }
            })
            // The theme's placeholder resource is applied through applyOptions. ContentScale.Crop
            // fills the 1.5 box and trims any overflow.
            AsyncImage(
                model = ImageRequest
                    .Builder(context)
                    .data(imageUrl)
                    .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                    .build(),
                contentDescription = null,
                modifier = clickableModifier,
                contentScale = ContentScale.Crop
            )
        }
        // indicatorOffset doubles as the gradient height, shading from 60% black down to
        // transparent so overlaid controls stay readable.
        if (indicatorOffset != null) {
            // Darkening gradient over the top of the header
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(indicatorOffset)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.6f),
                                Color.Black.copy(alpha = 0f)
                            )
                        )
                    )
            )
        }
        // The centred zoom icon appears only when the custom click is active, matching the
        // condition used by the click handlers.
        if (hasClick) {
            Image(
                painter = painterResource(Icons.ZoomIn),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center)
            )
        }
        // The overlay is drawn last, so it sits above the image, the gradient and the zoom icon.
        if (overlay != null) {
            this.overlay()
        }
    }
}

/** The play button over a video's header image. */
@Composable
fun YoutubePlayButton(modifier: Modifier, onClick: () -> Unit) {
    // clickable is appended after the caller's modifier, so the tap area matches the size the
    // caller set.
    Image(
        painter = painterResource(Icons.ic_youtube_play),
        contentDescription = null,
        modifier = modifier.clickable(onClick = onClick)
    )
}

/** Fades the bottom edge of a scrolled column into the background while more content follows. */
@Composable
fun Modifier.drawEndFade(scrollState: ScrollState, fadeHeight: Dp = 40.dp): Modifier {
    val background = AppTheme.colors.background
    return drawWithContent {
        // The content is drawn first so the gradient paints over it.
        drawContent()
        // Once the column reaches its end, canScrollForward is false and the fade disappears.
        if (scrollState.canScrollForward) {
            // For example, at 800px height with a 40dp fade at density 2.5, top is 800 - 100 =
            // 700px. The rectangle then spans from y=700 to the bottom, going from transparent to
            // solid background.
            val top = size.height - fadeHeight.toPx()
            drawRect(Brush.verticalGradient(listOf(background.copy(alpha = 0f), background), startY = top, endY = size.height), topLeft = Offset(0f, top))
        }
    }
}
