/*
 * Holds two composable lambdas that display localized strings: a header text and the content of a
 * button row.
 */
package app.newspost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object PostNewsComposables {
    val textLambda: @Composable () -> Unit = { Text(stringResource(StringIds.post_news_header)) }
    val buttonLambda: @Composable RowScope.() -> Unit = { Text(stringResource(StringIds.post_news_submit)) }
}
