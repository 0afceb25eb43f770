/*
 * Holds a row-scoped composable lambda that shows the localized edit-house button label as text.
 */
package houseedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

object HouseEditComposables {
    val houseEditLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(StringIds.edit_house_button)
        )
    }
}
