package app.houses.edit

import androidx.compose.runtime.Composable
import app.main.StringIds
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text

object HouseEditComposables {
    /**
     * The RowScope argument is ignored; both lambdas only show a label from StringIds.
     */
    val buttonLambda: @Composable (RowScope) -> Unit = { Text(stringResource(StringIds.buttonLabel)) }
    val iconLambda: @Composable () -> Unit = { Text(stringResource(StringIds.iconButtonLabel)) }
}
