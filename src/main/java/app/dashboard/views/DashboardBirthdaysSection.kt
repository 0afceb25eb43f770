/*
 * Draws the dashboard birthdays section: a header, then a horizontal row of member cards, a
 * loading placeholder or an empty message. The choice comes from the pageState, isExpanded and
 * isLoading values of the passed ShopSectionState. Card widths follow the row's measured width,
 * and tapping a card passes its member to onSelect.
 */
package app.dashboard.views

import app.ixvario.model.Member
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import app.config.DashboardStructureItem
import app.core.AppDimens
import app.compose.extensions.applyOptions
import app.main.StringIds
import ui.theme.AppTheme

@Composable
fun DashboardBirthdaysSection(
    viewModel: ShopSectionState,
    dashboardStructureItem: DashboardStructureItem
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppDimens.sectionPadding)
            .animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DashboardSectionHeader(
            dashboardStructureItem,
            stringResource(StringIds.birthdays),
            AppTheme.colors.headerBackground,
            false
        )
        // The order of branches matters: any loaded members are shown whatever the flags say. With
        // no members, isExpanded shows the loading placeholder; otherwise isLoading picks the
        // message, true giving the unavailable text and false the no-birthdays text.
        if(viewModel.pageState.isNotEmpty()) {
            val lazyListState = rememberLazyListState()
            // Starts at 0×0, so on first composition every card is 0 dp wide until onSizeChanged
            // stores the real size and the row recomposes.
            var size by remember { mutableStateOf(IntSize(0, 0)) }
            LazyRow(
                modifier = Modifier.fillMaxWidth().onSizeChanged { size = it },
                state = lazyListState,
                contentPadding = PaddingValues(horizontal = AppDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start)
            ) {
                items(viewModel.pageState) { member ->
                    // Each item takes 27% of the row's measured width
                    val w = LocalDensity.current.run { (size.width * 0.27f).toDp() }
                    // Clipping before clickable keeps the press indication inside the rounded 3 dp
                    // corners.
                    BirthdayListItem(Modifier.width(w).clip(RoundedCornerShape(3.dp)).clickable {
                        viewModel.onSelect.invoke(member)
                    }, member = member)
                }
            }
        } else if (viewModel.isExpanded) {
            DashboardSectionLoading()
        } else {
            renderEmptyMessage(stringResource(if (viewModel.isLoading) StringIds.birthdaysUnavailable else StringIds.noBirthdays))
        }
    }
}

/**
 * One card: a square image, then the first name with an optional age beneath it, with a 5 dp
 * spacer above and below the text.
 */
@Composable
private fun BirthdayListItem(modifier: Modifier = Modifier, member: Member) = Column(
    modifier = modifier
) {
    // aspectRatio(1f) makes the image box as tall as the width the caller set, so every card in
    // the row has the same image size.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(AppTheme.colors.surface, AppTheme.shapes.small)
            .clip(AppTheme.shapes.small)
    ) {
        val context = LocalContext.current
        // Loads member.imageUrl with the theme placeholder, and the image is cropped to fill the
        // square. It has no content description.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(member.imageUrl)
                .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
    Spacer(Modifier.height(5.dp))
    Text(
        text = buildAnnotatedString {
            append(member.firstName)
            // The age is appended only when it is non-null, in the secondary text colour: an age
            // of 30 renders as firstName (30), and a null age leaves just the name.
            member.age?.also {
                withStyle(SpanStyle(color = AppTheme.colors.textSecondary)) {
                    append(" ($it)")
                }
            }
        },
        modifier = Modifier.align(Alignment.CenterHorizontally),
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = AppTheme.typography.body
    )
    Spacer(Modifier.height(5.dp))
}
