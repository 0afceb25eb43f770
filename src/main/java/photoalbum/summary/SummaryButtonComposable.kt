/*
 * Renders the order-summary button label from string resources; because it is a RowScope
 * extension, it can only be invoked within a RowScope.
 */
package photoalbum.summary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

internal object SummaryButtonComposable {
    @Composable fun RowScope.content() {
        Text(stringResource(StringIds.order_summary_button))
    }
}
