/*
 * Holds the content lambdas for the match screen's two buttons, each showing one localized string.
 * Every read returns the same lambda instance.
 */
package app.drasalix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

internal object DatingSwipeMatchSingletons {
    val firstButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.swipeMatchFirstButtonText))
    }

    val secondButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.swipeMatchSecondButtonText))
    }
}
