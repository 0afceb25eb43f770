/*
 * Shows a dashboard section for the selected house: a section header above a wide, cropped image,
 * inside a container that animates in and out. The view model supplies the house as Compose state,
 * so writing it elsewhere recomposes this section and runs the enter or exit animation. Both the
 * header action and a tap on the image pass the same asset to viewModel.onClick.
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
fun showHouseBanner(
    viewModel: HouseBannerViewModel,
    dashboardStructureItem: DashboardStructureItem,
) {
    // Visibility depends only on selectedHouse, so setting it to null shrinks and fades the
    // section rather than removing it at once.
    AnimatedVisibility(
        visible = viewModel.selectedHouse != null,
        enter = fadeIn() + expandVertically(),
        exit = shrinkVertically() + fadeOut(),
        ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(vertical = AppDimens.sectionSpacing)
                .animateContentSize(),
            horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        ) {
            // The state is copied to a local so the null check smart-casts it, and both click
            // lambdas then get the house read in this composition. The check is repeated because
            // the exit animation keeps composing this content after selectedHouse is already null.
            val selectedHouse = viewModel.selectedHouse
            if (selectedHouse != null) {
                val sectionLabel = stringResource(StringIds.dashboardHouseBanner)
                // The localized label is passed as the fallback title alongside the configured
                // structure item.
                DashboardSectionHeader(
                    dashboardStructureItem = dashboardStructureItem,
                    defaultTitle = sectionLabel,
                    showAction = true,
                    onAction = {
                        viewModel.onClick(selectedHouse)
                    },
                )
                // The height is the width divided by 3.125, so a banner 400 dp wide is 128 dp
                // tall. Crop fills that box and trims the overflow.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current).data(selectedHouse.imageUrl)
                        .colorPlaceholder(AppTheme.colors.imagePlaceholderBackground)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth()
                        .aspectRatio(3.125f)
                        .clickable(onClick = {
                        viewModel.onClick(selectedHouse)
                    })
                        .background(Color.LightGray),
                    contentScale = ContentScale.Crop
                )

            }

        }
    }
}
