/*
 * Shared composables for the introduction edit screen: a title text and the submit button's label.
 */
package app.mivotix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.main.StringIds

object MivoTixEditComposables
{
    // The title is kept to one line and cut with an ellipsis when too long.
    val iconComposable:@Composable () -> Unit = {Text(stringResource(StringIds.mivoTixEditTitle),overflow = TextOverflow.Ellipsis,maxLines = 1)}
    
    val buttonComposable:@Composable RowScope.() -> Unit = 
    {
        Text(stringResource(StringIds.mivoTixEditSubmit))
    }
}
