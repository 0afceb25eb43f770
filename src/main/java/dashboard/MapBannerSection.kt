/*
 * Shows a dashboard section for the selected map thumbnail: a section header and a wide, cropped
 * image that appear and disappear with an animation. MapBannerViewModel holds the thumbnail as
 * Compose state, so a write to selectedThumbnail recomposes this section and starts the expand or
 * shrink animation. The header action and an image tap both send the same thumbnail to
 * viewModel.onClick, whose handler the view model's owner provides.
 */
package dashboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.config.DashboardStructureItem
import app.core.AppDimens
import images.colorPlaceholder
import app.main.StringIds
import ui.theme.AppTheme
import app.dashboard.views.DashboardSectionHeader

@Composable
fun showMapBanner(
    viewModel: MapBannerViewModel,
    dashboardStructureItem: DashboardStructureItem,
) {
    // Setting selectedThumbnail to null plays the shrink-and-fade exit instead of dropping the
    // content at once.
    AnimatedVisibility(
        visible = viewModel.selectedThumbnail != null,
        enter = fadeIn() + expandVertically(),
        exit = shrinkVertically() + fadeOut(),
        ) {
        // animateContentSize smooths any change in the column's height while it stays visible.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(vertical = AppDimens.sectionSpacing)
                .animateContentSize(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The local copy allows a smart cast and fixes which thumbnail the click lambdas pass.
            // The null check still matters because the exit animation keeps composing this block
            // after the thumbnail is cleared, and during that time nothing is drawn.
            val selectedThumbnail = viewModel.selectedThumbnail
            if (selectedThumbnail != null) {
                val sectionLabel = stringResource(StringIds.dashboardMapBanner)
                // The header gets the localized map label as its fallback title, and its action
                // opens the same thumbnail as the image does.
                DashboardSectionHeader(
                    dashboardStructureItem = dashboardStructureItem,
                    defaultTitle = sectionLabel,
                    showAction = true,
                    onAction = {
                        viewModel.onClick(selectedThumbnail)
                    },
                )
                // aspectRatio(3.125f) sets the height to width / 3.125, for example 250 dp for
                // 781.25 dp of width. Crop scales the image to cover that box, and the theme
                // colour fills the space while the URL loads.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(selectedThumbnail.imageUrl)
                        .colorPlaceholder(AppTheme.colors.imagePlaceholderBackground)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                        .aspectRatio(3.125f)
                        .clickable(onClick = {
                        viewModel.onClick(selectedThumbnail)
                    })
                        .background(Color.LightGray),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
