/*
 * Holds Compose content for posting a vacancy: a title label kept to one line and ellipsized, and
 * a button label, both read from string resources.
 */
package priviria.vacancies.post

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.main.StringIds

object VacancyPostComposables {
    val iconButtonComposable: @Composable () -> Unit = {
        Text(
            text = stringResource(StringIds.postVacancyTitle),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    val buttonComposable: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(StringIds.postVacancyButton))
    }
}
