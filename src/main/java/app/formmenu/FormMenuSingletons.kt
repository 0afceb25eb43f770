/*
 * Holds one shared composable row content that shows the form menu button text from string
 * resources.
 */
package app.formmenu

import androidx.compose.runtime.Composable
import app.main.StringIds
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

object FormMenuSingletons {
    val menuContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.formMenuButtonText))
    }
}
