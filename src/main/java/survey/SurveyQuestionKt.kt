/*
 * Renders one survey question as a vertically scrolling column: a header with the field's label,
 * an optional rich-text description, then an input picked by the field's kind. Answers leave only
 * through onAnswerChange, which is passed unchanged to whichever option list or text field is
 * shown. The composable keeps no answer state of its own.
 */
package survey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.form.FormField
import app.form.FormField.FieldKind
import app.survey.SurveyCheckboxesQuestionOptions
import app.survey.SurveyRadioButtonsQuestionOptions
import app.survey.SurveyTextQuestionField
import app.core.AppDimens
import nl.fentevex.base.screens.textpage.titleHeaderLayout
import nl.fentevex.base.screens.textpage.titleRow
import richtext.spans.RichText
import richtext.spans.rememberRichTextState

@Composable
fun SurveyQuestion(
    modifier: Modifier = Modifier,
    question: FormField,
    onAnswerChange: (Any?) -> Unit
) {
    // The whole column scrolls, so a long description and a long option list share one scroll
    // position.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        titleHeaderLayout(
            indicator = true,
            titleRow = { titleRow(title = question.label) },
            subtitle = null
        )

        // A null description and a blank one (empty or only whitespace) both skip the rich-text
        // block entirely.
        question.description?.let { description ->
            if (!description.isBlank()) {
                val richText = rememberRichTextState(text = description)
                RichText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppDimens.horizontalPadding)
                        .padding(top = AppDimens.verticalSpacing),
                    text = richText.annotatedString,
                    inlineContent = richText.inlineContent,
                )
            }
        }

        // Radio and checkbox kinds are matched by type, while the multi-line kind is matched by
        // equality. Any other kind falls to the empty branch and shows only the header and
        // description, with no input, so onAnswerChange is never called for it.
        when (question.kind) {
            is FieldKind.RadioButtonsFieldKind ->
                SurveyRadioButtonsQuestionOptions(formField = question, onAnswerChange = onAnswerChange)
            is FieldKind.CheckboxesFieldKind ->
                SurveyCheckboxesQuestionOptions(formField = question, onAnswerChange = onAnswerChange)
            // weight(1f, fill = false) lets the text field take leftover column height without
            // being stretched to fill it.
            FieldKind.MultiLineTextFieldKind ->
                SurveyTextQuestionField(
                    modifier = Modifier.weight(1f, fill = false),
                    formField = question,
                    onAnswerChange = onAnswerChange
                )
            else -> { }
        }
    }
}
