/*
 * Holds one composable lambda that shows the localized accept label inside a RowScope;
 * TermsReadView uses it as the content of its accept button.
 */
package app.membercard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object MemberCardTermsComposables {

    val termsButtonComposable: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringIds.member_card_terms_accept_button))
    }
}
