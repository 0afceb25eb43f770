/*
 * Renders the order-summary title as a plain text label read from string resources.
 */
package photoalbum.summary

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

internal object SummaryTitleComposable {
    @Composable fun content() {
        Text(stringResource(StringIds.order_summary_title))
    }
}
