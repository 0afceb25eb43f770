/*
 * Holds a shared row-content lambda that shows the localized group-list button label as Text
 * inside a button row.
 */
package app.groupedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object GroupEditListSingletons {
val content: @Composable (RowScope.() -> kotlin.Unit) = { Text(stringResource(StringIds.groupListButton)) }
}
