/*
 * Composable close-confirmation alert, shown only while visible is true; confirming dismisses then
 * closes the survey, cancelling just dismisses.
 */
package app.survey.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import app.ui.compose.showAlert

/*
 * Dialog that's shown when the user tries to close the survey.
 */
@Composable
fun SurveyCloseDialog(
    visible: Boolean,

    dismiss: () -> Unit,
    closeSurvey: () -> Unit
) {
    // When visible is false nothing is composed, so the caller's flag alone controls the dialog.
    if (visible) {
        showAlert(
            title = stringResource(StringIds.survey_close_title),
            message = stringResource(StringIds.survey_close_message),
            confirmText = stringResource(StringIds.survey_close_confirm),
            onConfirmed = {
                dismiss()
                closeSurvey()
            },
            cancelText = stringResource(StringIds.survey_close_cancel),
            onCanceled = dismiss
        )
    }
}
