/*
 * Draws one checkbox row per option of a checkboxes form field. The selected set lives in
 * remembered Compose state, seeded from the field's existing answer. Tapping a row toggles its
 * option and writes the new set back to the answer if it is a CheckboxesAnswer. The same set is
 * then passed to onAnswerChange.
 */
package app.survey

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import app.form.FormField
import app.ui.compose.ZMLabeledCheckBox
import survey.SurveyQuestionOption
import app.core.AppDimens
import app.ui.compose.LabeledCheckBox

/**
 * Renders checkbox options for survey questions.
 */
@Composable
fun SurveyCheckboxesQuestionOptions(
    modifier: Modifier = Modifier,
    formField: FormField,
    onAnswerChange: (Set<FormField.SelectOption>) -> Unit
) {
    // Seeded from formField.answer only on first composition. After that, this state is the source
    // of truth for what is selected.
    val selectedOptions = remember {
        mutableStateOf(
            (formField.answer as? FormField.CheckboxesAnswer)?.selectedOptions
                ?: emptySet()
        )
    }

    Column(
        modifier = modifier.padding(vertical = AppDimens.XSmall)
    ) {
        // A field whose kind is not CheckboxesFieldKind renders an empty column.
        val options = (formField.kind as? FormField.FieldKind.CheckboxesFieldKind)?.options
            ?: emptyList()

        options.forEach { option ->
            val isSelected = remember {
                // Recomputed whenever selectedOptions.value changes, so only the row whose
                // membership flips needs to change its checked state.
                derivedStateOf { option in selectedOptions.value }
            }

            SurveyQuestionOption(
                selected = isSelected.value,
                onItemClicked = {
                    selectedOptions.value = if (option in selectedOptions.value) {
                        selectedOptions.value.filter { it != option }.toSet()
                    } else {
                        selectedOptions.value.toMutableSet().apply {
                            add(option)
                        }
                    }
                    formField.answer.let {
                        if (it is FormField.CheckboxesAnswer) {
                            it.selectedOptions = selectedOptions.value
                        }
                    }
                    onAnswerChange(selectedOptions.value)
                }
            ) {
                // The checkbox is disabled and has no onCheckedChange, so taps are handled only by
                // the enclosing row's onItemClicked; the box just shows isSelected.
                LabeledCheckBox(
                    checked = isSelected.value,
                    onCheckedChange = null,
                    verticalAlignment = Alignment.CenterVertically,
                    spacing = 0.dp,
                    enabled = false,
                    labelContent = { Text(text = option.value) }
                )
            }
        }
    }
}
