/*
 * Composable alert confirming a survey submission, shown only while visible is true; its confirm
 * button dismisses the alert and then finishes the survey.
 */
package app.survey.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.main.StringIds
import app.ui.compose.showAlert

/*
 * Dialog that's shown when a survey has been submitted.
 */
@Composable
fun SurveySubmittedDialog(
    visible: Boolean,

    dismiss: () -> Unit,
    finishSurvey: () -> Unit
) {
    if (visible) {
        // No cancel text or handler is passed here; dismiss runs before finishSurvey.
        showAlert(
            title = stringResource(StringIds.survey_submitted_title),
            message = stringResource(StringIds.survey_submitted_message),
            confirmText = stringResource(StringIds.survey_submitted_confirm),
            onConfirmed = {
                dismiss()
                finishSurvey()
            }
        )
    }
}
