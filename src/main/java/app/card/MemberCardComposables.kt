package app.card

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.R
import app.ui.compose.IconText
import x0.K0_2

/**
 * The content lambdas are held as object-level vals, so every use passes the same instances.
 */
internal object MemberCardComposables {

    val buttonContentLambda: @Composable (RowScope) -> Unit = {
        K0_2.b(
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
