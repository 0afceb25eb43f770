/*
 * Shows the dashboard banner held by the view state and animates it in and out as the banner
 * appears or becomes null. A LinkList banner becomes a stack of full-width rows, one per link,
 * each drawn by BannerItemLambda and sent to linkClickHandler. Any other type becomes a single row
 * with a button on the left and an image on the right, both sent to bannerClickHandler. Colors
 * come from the color codes, with theme fallbacks, and the image height follows the measured
 * height of the button column.
 */
package dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.ui.compose.ZMButton
import app.ui.compose.ZMButtonDefaults
import app.core.AppDimens
import kotlin.math.ceil
import app.ixvario.model.Banner
import ui.theme.AppTheme
import app.compose.extensions.toColorOrNull
import util.withDensity
import app.compose.extensions.applyDefaults

@Composable
fun DashboardBanner(viewModel: BannerViewState, isModified: Boolean) {
    AnimatedVisibility(
        visible = viewModel.banner != null,
        enter = fadeIn() + expandVertically(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // Reading banner again inside the content smart-casts it to non-null for the branches
        // below.
        viewModel.banner?.let { banner ->
            when (banner.type) {
                is Banner.BannerType.LinkList -> {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        val type = banner.type as Banner.BannerType.LinkList

                        for (item in type.links) {
                            // Each link carries its own colors. A missing or unparsable code falls
                            // back to the theme's primary or onPrimary, and each color falls back
                            // independently.
                            val backgroundColor = item.backgroundColorCode.toColorOrNull() ?: AppTheme.colors.primary
                            val fontColor = item.fontColorCode.toColorOrNull() ?: AppTheme.colors.onPrimary
                            // background and clickable come before padding, so both the color and
                            // the click area cover the padded row.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(backgroundColor)
                                    .clickable { viewModel.linkClickHandler(item) }
                                    .padding(
                                        horizontal = AppDimens.horizontalPadding,
                                        vertical = AppDimens.verticalPadding,
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Providing fontColor as the content color lets children that read
                                // LocalContentColor match the explicit text color.
                                CompositionLocalProvider(LocalContentColor provides fontColor) {
                                    BannerItemLambda(item, fontColor, this@Row).drawItemContent()
                                }
                            }
                        }
                    }
                }
                else -> {
                    val backgroundColor = banner.backgroundColorCode.toColorOrNull() ?: AppTheme.colors.primary
                    val fontColor = banner.fontColorCode.toColorOrNull() ?: AppTheme.colors.onPrimary
                    // This starts at zero, so on the first frame the image is only 34dp tall. Once
                    // the column is measured, the state change recomposes with the real height.
                    var imageSize by remember { mutableStateOf(IntSize.Zero) }
                    val height = 17.dp
                    // When isModified is true the top padding is dropped, so the banner sits flush
                    // with the content above it.
                    Row(
                        modifier = Modifier
                            .padding(
                                top = if (isModified) 0.dp else AppDimens.verticalPadding,
                                bottom = AppDimens.verticalPadding,
                            )
                            .background(backgroundColor)
                            .clickable { viewModel.bannerClickHandler(banner) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CompositionLocalProvider(LocalContentColor provides fontColor) {
                            // The 0.67 and 0.33 weights split the row width left over after the
                            // 15dp spacer. onSizeChanged follows padding, so it reports the size
                            // inside the 17dp top and bottom padding.
                            Column(
                                modifier = Modifier
                                    .weight(0.67f)
                                    .padding(vertical = height)
                                    .onSizeChanged { imageSize = it },
                            ) {
                                // The button and the whole row both call bannerClickHandler. The
                                // label is drawn in the banner's background color while the button
                                // colors are built from fontColor, which swaps the two against the
                                // banner.
                                ZMButton(
                                    onClick = { viewModel.bannerClickHandler(banner) },
                                    colors = ZMButtonDefaults.buttonColors(fontColor),
                                ) {
                                    BannerButtonLambda(banner, backgroundColor).drawButtonContent(this)
                                }
                            }
                        }
                        Spacer(modifier = Modifier.width(15.dp))
                        // The 0dp width lets the 0.33 weight decide the width. The height is the
                        // measured pixel height converted to dp, plus 2 × 17dp, rounded up with
                        // ceil. For example, 40.4dp of content gives 74.4dp, which is drawn as
                        // 75dp.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(banner.imageUrl)
                                .applyDefaults(AppTheme.images.placeholderRes)
                                .build(),
                            contentDescription = banner.title,
                            modifier = Modifier
                                .width(0.dp)
                                // The image is as tall as the measured content plus its vertical padding.
                                .height(withDensity { ceil((imageSize.height.toDp() + height * 2).value).dp })
                                .weight(0.33f)
                                .background(Color.White),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }
    }
}
