/*
 * Renders the order-summary icon slot as a text label taken from string resources instead of an
 * image.
 */
package photoalbum.summary

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

internal object SummaryIconComposable {
    @Composable fun content() {
        Text(stringResource(StringIds.order_summary_icon_text))
    }
}
