/*
 * Shows one radio-style row for each option of a radio-buttons form field and records which one is
 * chosen. The choice lives in a remembered MutableState, and each row reads it through a
 * derivedStateOf that compares its own option with that choice. A click goes through
 * onOptionSelected and applySelection. These write the field's answer, update the shared state and
 * then notify the caller, so only the row equal to the new choice shows as checked.
 */
package app.survey

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.form.FormField
import app.ui.compose.LabeledRadioButton
import survey.SurveyQuestionOption

@Composable
fun SurveyRadioButtonsQuestionOptions(
    modifier: Modifier = Modifier,
    formField: FormField,
    onAnswerChange: (FormField.SelectOption) -> Unit
) {
    // This is read only on first composition, and an answer that is null or not a SelectOption
    // leaves nothing selected.
    val selectedOption = remember {
        mutableStateOf(formField.answer as? FormField.SelectOption)
    }
    return Column(modifier.padding(vertical = AppDimens.verticalPadding())) {
        // Any other field kind gives an empty list, so the column draws no rows.
        val options = (formField.kind as? FormField.FieldKind.RadioButtonsFieldKind)?.options.orEmpty()
        options.forEach {
            // Options are compared with ==, so picking B flips A's derived value to false and B's
            // to true, and only those rows change.
            val selected = remember { derivedStateOf { isSelected(it, selectedOption) } }
            SurveyQuestionOption(
                selected = isOptionChecked(selected),
                onItemClicked = {
                    onOptionSelected(formField, it, onAnswerChange, selectedOption)
                }
            ) {
                LabeledRadioButton(
                    selected = isChecked(selected),
                    onClick = null,
                    alignment = Alignment.CenterVertically,
                    labelSpacing = 0.dp,
                    labelContent = {
                        Text(it.value)
                    }
                )
            }
        }
    }
}

private fun getSelectedOption(selectedOption: MutableState<FormField.SelectOption?>): FormField.SelectOption? {
    return selectedOption.value
}

private fun setSelectedOption(
    selectedOption: MutableState<FormField.SelectOption?>,
    option: FormField.SelectOption?
) {
    selectedOption.value = option
}

private fun isSelected(
    option: FormField.SelectOption,
    selectedOption: MutableState<FormField.SelectOption?>
): Boolean {
    return getSelectedOption(selectedOption) == option
}

private fun applySelection(
    formField: FormField,
    option: FormField.SelectOption,
    onAnswerChange: (FormField.SelectOption) -> Unit,
    selectedOption: MutableState<FormField.SelectOption?>
) {
    // The answer is written before the callback, so formField already holds the new option when
    // onAnswerChange runs.
    formField.answer = option
    setSelectedOption(selectedOption, option)
    onAnswerChange(option)
}

private fun isOptionChecked(selected: State<Boolean>): Boolean {
    return selected.value
}

private fun isChecked(selected: State<Boolean>): Boolean {
    return isOptionChecked(selected)
}

private fun onOptionSelected(
    formField: FormField,
    option: FormField.SelectOption,
    onAnswerChange: (FormField.SelectOption) -> Unit,
    selectedOption: MutableState<FormField.SelectOption?>
) {
    applySelection(formField, option, onAnswerChange, selectedOption)
}
