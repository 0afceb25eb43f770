/*
 * Holds two prebuilt composable lambdas whose parameter types match the slots for Row-scoped
 * button content and lazy-list item content, so callers can pass them straight in. The button
 * shows only a string label. The list item reuses the private IconText row to pair the info icon
 * with its label.
 */
package app.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.R
import androidx.compose.material.Text

internal object MemberCardComposables {

    val buttonContentLambda: @Composable (RowScope) -> Unit = {
        Text(
            text = stringResource(R.string.member_card_button),
        )
    }

    val itemContentLambda: @Composable (LazyItemScope) -> Unit = {
        IconText(
            icon = R.drawable.member_card_info_icon,
            label = stringResource(R.string.member_card_info)
        )
    }
}

/** An icon followed by its label on one line. */
@Composable
private fun IconText(icon: Int, label: String) = Row(
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // contentDescription is null, so the icon counts as decorative and the Text beside it carries
    // the meaning.
    Icon(painter = painterResource(icon), contentDescription = null)
    Text(text = label)
}
