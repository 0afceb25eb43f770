package dating.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds

/**
 * Kept as a RowScope lambda, so one content instance is reused wherever it is passed.
 */
internal object DatingReportComposables {
    // Label shown inside the submit button of the report screen
    val reportButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.datingReportSubmit))
    }
}
