/*
 * Renders the dashboard's poll section. renderPollSection shows a header and, when its state holds
 * a poll, hands that poll to renderPoll. renderPoll lists each option through renderPollOption and
 * adds a caption with the vote count. A tap on an option is passed up with the chosen option and
 * finally reaches the state's onAction together with the poll. Once the poll reports a vote, the
 * options stop taking taps, and each one fills with an animated bar and shows a percentage for its
 * share.
 */
package app.dashboard.views

import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.expandVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.main.R
import app.ixvario.model.Poll
import app.compose.extensions.coloredShadow
import app.config.DashboardStructureItem
import app.core.AppDimens
import ui.theme.AppTheme

/**
 * Lays out the title, the options and the count caption inside the horizontal padding. Each
 * option's click is wrapped so that the caller learns which option was tapped.
 */
@Composable
private fun renderPoll(modifier: Modifier = Modifier, poll: Poll, onOptionClick: (option: Poll.PollOption) -> Unit) {
    Column(modifier = modifier.padding(horizontal = AppDimens.horizontalPadding)) {
        Text(text = poll.title, modifier = Modifier.fillMaxWidth(), style = AppTheme.typography.title)
        Column(modifier = Modifier.padding(vertical = 5.dp)) {
            poll.options.forEach {
                renderPollOption(poll = poll, option = it, onClick = { onOptionClick(it) })
            }
        }
        // Singular text for exactly one vote, plural otherwise
        val totalVotesInfo = stringResource(
            if (poll.totalVoteCount == 1) R.string.poll_total_response else R.string.poll_total_responses,
            poll.totalVoteCount
        )
        Text(
            text = totalVotesInfo,
            modifier = Modifier.fillMaxWidth().alpha(0.5F),
            textAlign = TextAlign.End,
            style = AppTheme.typography.caption
        )
    }
}

@Composable
fun renderPollOption(modifier: Modifier = Modifier, poll: Poll, option: Poll.PollOption, onClick: () -> Unit) {
    // Animates to the option's share, read as a fraction of the full width, but only after voting;
    // before that the bar stays at zero. For example, a percentage of 0.4 grows the fill to 40% of
    // the row over 600 ms after a 200 ms delay, and the label is formatted from 0.4 × 100.
    val animatedWidth by animateFloatAsState(
        targetValue = if (poll.isVoted) option.percentage.toFloat() else 0.0F,
        animationSpec = tween(durationMillis = 600, delayMillis = 200),
        label = "Option width"
    )

    // The border is drawn transparent when the option is not selected, so every option keeps the
    // same size. The shadow comes before the clip so it is not cut off, and the white background
    // is clipped to the card shape. Clicks are disabled once the poll is voted. IntrinsicSize.Max
    // gives the box the row's height, so the fill below can match it.
    Box(
        modifier = modifier
            .padding(vertical = 5.dp)
            .border(2.dp, if (option.isSelected) AppTheme.colors.primary else Color.Transparent, AppTheme.shapes.card)
            .coloredShadow(
                color = Color.Black,
                alpha = 0.07F,
                borderRadius = AppTheme.shapes.defaultCornerRadius,
                offsetY = 2.dp,
                blurRadius = 7.dp
            )
            .clip(AppTheme.shapes.card)
            .background(Color.White)
            .clickable(enabled = !poll.isVoted, onClick = onClick)
            .fillMaxWidth()
            .height(IntrinsicSize.Max)
    ) {
        // Fill behind the option, sized by its share of the votes
        Box(
            modifier = Modifier
                .fillMaxWidth(animatedWidth)
                .fillMaxHeight()
                .background(AppTheme.colors.primary.copy(alpha = 0.15F))
        )

        Row(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = option.title,
                modifier = Modifier.weight(1.0F),
                fontWeight = if (option.isSelected) FontWeight.Bold else FontWeight.Normal,
                color = if (option.isSelected) AppTheme.colors.primary else Color.Unspecified
            )
            // Percentages appear only after voting, which matches the zero-width bar shown before
            // it.
            if (poll.isVoted) {
                Text(
                    text = stringResource(R.string.poll_option_percentage, option.percentage * 100),
                    fontWeight = if (option.isSelected) FontWeight.Bold else FontWeight.Normal,
                    color = if (option.isSelected) AppTheme.colors.primary else Color.Unspecified
                )
            }
        }
    }
}

/**
 * The whole section fades and expands in, or shrinks and fades out, with the state's visible flag.
 */
@Composable
fun renderPollSection(viewModel: ModalState, dashboardStructureItem: DashboardStructureItem) {
    AnimatedVisibility(visible = viewModel.visible, enter = fadeIn() + expandVertically(), exit = shrinkVertically() + fadeOut()) {
        Column(modifier = Modifier.padding(vertical = AppDimens.verticalPadding)) {
            DashboardSectionHeader(
                defaultTitle = stringResource(R.string.dashboard_polls_title),
                dashboardStructureItem = dashboardStructureItem,
                showAction = false
            )
            // With no poll in the state, only the header is shown. A tap passes both the poll and
            // the option to the state's onAction.
            viewModel.dialog?.let<Poll, Unit> { poll ->
                renderPoll(poll = poll, onOptionClick = { option -> viewModel.onAction.invoke(poll, option) })
            }
        }
    }
}
