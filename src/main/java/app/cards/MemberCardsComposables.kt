/*
 * Holds ready-made composable lambdas for a member-cards screen. Four are lazy-list items: a
 * section header and empty-state text for member cards, then a second header and empty-state text
 * for other cards. The others are a title text, an icon and a button label. Storing them as object
 * properties means each lambda instance is created once and reused wherever it is passed.
 */
package app.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.EmptyText
import app.ui.compose.ListSectionHeader

object MemberCardsComposables {


    val centeredTextLambda: @Composable LazyItemScope.() -> Unit = {
        ListSectionHeader(
            title = stringResource(StringIds.memberCardsHeader)
        )
    }

    /**
     * Padding stacks: 20.dp on every side, then another 20.dp at the bottom. The text therefore
     * gets 20.dp above and at the sides and 40.dp beneath.
     */
    val paddedTextLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyText(
            text = stringResource(StringIds.memberCardsEmpty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .padding(bottom = 20.dp)
        )
    }

    /**
     * Unlike the first header, this one passes padding = 40.dp to ListSectionHeader.
     */
    val headerTextLambda: @Composable LazyItemScope.() -> Unit = {
        ListSectionHeader(
            title = stringResource(StringIds.memberCardsOtherHeader),
            padding = 40.dp
        )
    }

    /**
     * Uses the same stacked padding as the first empty-state text, giving 40.dp beneath and 20.dp
     * elsewhere.
     */
    val paddedCaptionLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyText(
            text = stringResource(StringIds.memberCardsOtherEmpty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .padding(bottom = 20.dp)
        )
    }

    val iconTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(StringIds.memberCardsTitle)
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Icons.memberCardsIcon),
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets this fill a button's content slot, styled with the theme's button
     * typography.
     */
    val buttonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(StringIds.memberCardsButton),
            style = AppTheme.typography.button
        )
    }
}
