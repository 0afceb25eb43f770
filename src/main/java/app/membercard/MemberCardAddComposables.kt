/*
 * Holds two composable lambdas that show localized text: one for the add screen's title slot, and
 * one as button content inside a RowScope.
 */
package app.membercard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object MemberCardAddComposables {

    val addScreenIconComposable: @Composable () -> Unit = {
        Text(text = stringResource(StringIds.member_card_add_title))
    }

    val addButtonComposable: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringIds.member_card_add_button))
    }
}
