/*
 * Renders a form's fields in Compose, one labelled block per field, and chooses an editor by the
 * field's kind. Each editor keeps the value it shows in local state, remembered per field object.
 * On every change it writes the answer through the private answer helper, which marks the form
 * changed and revalidates it. The picker and menu fields hand off instead to dialogs on the view
 * model; their callbacks only refresh the shown text and revalidate, without calling answer.
 * Editing works only while the view model reports fields enabled, and the text, checkbox and date
 * editors also take a flag of their own.
 */
package app.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.compose.extensions.clickableDefaults
import app.core.AppDimens
import app.form.FormField
import app.form.FormField.FieldKind
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.ZMSingleImagePicker
import app.ui.compose.LabeledRadioButton
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.datePickerButton
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import app.ui.compose.readOnlyTextField
import app.ui.compose.zmDropdown
import java.time.OffsetDateTime
import ui.theme.AppTheme

/**
 * Every field of the form handler, top to bottom, each with its label (starred when required) and
 * description. An edit writes the field's answer and revalidates the form.
 */
@Composable
fun showFormFieldsView(modifier: Modifier = Modifier, formHandler: FormViewModel) {
    // Fields sit 12 dp apart (AppDimens.verticalPadding).
    Column(modifier, verticalArrangement = Arrangement.spacedBy(AppDimens.verticalPadding)) {
        formHandler.getFields().forEach { field ->
            labeledField(labelText = field.label, star = field.required) {
                // The text, checkbox, checkboxes and date editors all receive isFieldEditable =
                // true here, so only the form-wide enabled flag limits them in this view.
                when (val kind = field.kind) {
                    is FieldKind.SingleLineTextFieldKind -> showFormSingleLineTextField(field, kind, formHandler, true)
                    // The multi-line and image-upload kinds are matched as single values rather
                    // than by type. The multi-line kind is passed on as itself.
                    FieldKind.MultiLineTextFieldKind -> showFormMultiLineTextField(field, FieldKind.MultiLineTextFieldKind, formHandler, true)
                    is FieldKind.CheckboxFieldKind -> showFormCheckboxField(field, kind, formHandler, true)
                    is FieldKind.CheckboxesFieldKind -> showFormCheckboxesField(field, kind, formHandler, true)
                    is FieldKind.DatePickerFieldKind -> showFormDatePickerField(field, kind, formHandler, true)
                    is FieldKind.DropdownFieldKind -> dropdownField(field, kind, formHandler)
                    is FieldKind.PickerFieldKind -> pickerField(field, formHandler)
                    is FieldKind.RadioButtonsFieldKind -> radioButtonsField(field, kind, formHandler)
                    is FieldKind.StepperFieldKind -> stepperField(field, kind, formHandler)
                    is FieldKind.MenuFieldKind -> menuField(field, kind, formHandler)
                    FieldKind.ImageUploadFieldKind -> imageUploadField(field, formHandler)
                }
                // A description shows only when it is non-null and non-empty, 5 dp below the
                // editor, in the small subtitle style.
                field.description?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, Modifier.padding(top = 5.dp), style = AppTheme.typography.bodySmall, color = AppTheme.colors.subtitle)
                }
            }
        }
    }
}

/**
 * Stores the answer before validating, so validation sees the new value. Every edit marks the form
 * changed, even one that restores the previous value.
 */
private fun FormViewModel.answer(field: FormField, answer: Any?) {
    field.answer = answer
    setHasChanges(true)
    validateFields()
}

@Composable
fun showFormSingleLineTextField(ff: FormField, kind: FieldKind.SingleLineTextFieldKind, formHandler: FormViewModel, isFieldEditable: Boolean) {
    // Seeded from the field's answer once per field object; an answer that is not a String starts
    // the field empty. Keeping the whole TextFieldValue, not only its text, keeps the cursor and
    // selection across recompositions.
    var value by remember(ff) { mutableStateOf(TextFieldValue(ff.answer as? String ?: "")) }
    formTextField(
        textFieldValue = value,
        onValueChange = { value = it; formHandler.answer(ff, it.text) },
        capitalization = kind.capitalization,
        keyboardType = kind.keyboardType,
        imeAction = ImeAction.Next,
        autoCorrect = !kind.autocorrectionDisabled,
        enabled = isFieldEditable && formHandler.getIsFieldsEnabled()
    )
}

@Composable
fun showFormMultiLineTextField(ff: FormField, kind: FieldKind.MultiLineTextFieldKind, formHandler: FormViewModel, isFieldEditable: Boolean) {
    // Remembered per field and kind, unlike the single-line field. The field shows at least four
    // lines and wraps.
    var value by remember(ff, kind) { mutableStateOf(TextFieldValue(ff.answer as? String ?: "")) }
    formTextField(
        textFieldValue = value,
        onValueChange = { value = it; formHandler.answer(ff, it.text) },
        enabled = isFieldEditable && formHandler.getIsFieldsEnabled(),
        singleLine = false,
        minLines = 4
    )
}

@Composable
fun showFormCheckboxField(ff: FormField, kind: FieldKind.CheckboxFieldKind, formHandler: FormViewModel, isFieldEditable: Boolean) {
    // Only an answer of exactly true starts the box checked; null or any other value shows it
    // unchecked.
    var checked by remember(ff) { mutableStateOf(ff.answer == true) }
    ZMLabeledCheckBox(
        checked = checked,
        onCheckedChange = { checked = it; formHandler.answer(ff, it) },
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        enabled = isFieldEditable && formHandler.getIsFieldsEnabled(),
        labelContent = { Text(kind.checkboxText, style = AppTheme.typography.body) }
    )
}

@Composable
fun showFormCheckboxesField(ff: FormField, kind: FieldKind.CheckboxesFieldKind, formHandler: FormViewModel, isFieldEditable: Boolean) {
    var selected by remember(ff) { mutableStateOf((ff.answer as? FormField.CheckboxesAnswer)?.selectedOptions ?: emptySet()) }
    // Tapping an option toggles it in the set. For example, with {A} selected, tapping A leaves
    // {}, and tapping B gives {A, B}. A new CheckboxesAnswer holding the whole set is written
    // after each tap.
    CheckboxesView(
        options = kind.options,
        selectedOptions = selected.toList(),
        onSelectItem = { option ->
            selected = if (option in selected) selected - option else selected + option
            formHandler.answer(ff, FormField.CheckboxesAnswer(selected))
        },
        enabled = isFieldEditable && formHandler.getIsFieldsEnabled()
    )
}

@Composable
fun showFormDatePickerField(ff: FormField, kind: FieldKind.DatePickerFieldKind, formHandler: FormViewModel, isFieldEditable: Boolean) {
    var date by remember(ff) { mutableStateOf(ff.answer as? OffsetDateTime) }
    datePickerButton(time = date, enabled = isFieldEditable && formHandler.getIsFieldsEnabled()) {
        // The picker opens at the current date, or at the kind's startDate when no date is set
        // yet.
        formHandler.showDatePicker(date ?: kind.startDate) { picked ->
            date = picked
            formHandler.answer(ff, picked)
        }
    }
}

@Composable
private fun dropdownField(ff: FormField, kind: FieldKind.DropdownFieldKind, formHandler: FormViewModel) {
    // Takes no per-call editable flag; only the form-wide enabled state applies. A missing answer
    // shows an empty text.
    var selected by remember(ff) { mutableStateOf(ff.answer as? FormField.SelectOption) }
    zmDropdown(
        enabled = formHandler.getIsFieldsEnabled(),
        selectedText = selected?.title ?: "",
        options = kind.options,
        selectedOption = selected,
        onSelectItem = { selected = it; formHandler.answer(ff, it) }
    )
}

@Composable
private fun pickerField(ff: FormField, formHandler: FormViewModel) {
    // Shows only the chosen option's title, or an empty text when the answer is not a
    // SelectOption.
    var selected by remember(ff) { mutableStateOf((ff.answer as? FormField.SelectOption)?.title ?: "") }
    Column(Modifier.clickableDefaults(enabled = formHandler.getIsFieldsEnabled()) {
        // The dialog may return null, which clears the shown title to empty.
        formHandler.openOptionDialog(ff) { option -> selected = option?.title ?: ""; formHandler.validateFields() }
    }) {
        readOnlyTextField(text = selected)
    }
}

@Composable
private fun radioButtonsField(ff: FormField, kind: FieldKind.RadioButtonsFieldKind, formHandler: FormViewModel) {
    // The selected option is matched by id, so a stored answer shows as selected even when it is a
    // different object with the same id.
    var selected by remember(ff) { mutableStateOf(ff.answer as? FormField.SelectOption) }
    Column {
        kind.options.forEach { option ->
            LabeledRadioButton(
                selected = selected?.id == option.id,
                onClick = if (formHandler.getIsFieldsEnabled()) ({ selected = option; formHandler.answer(ff, option) }) else null,
                labelContent = { Text(option.title, style = AppTheme.typography.body) }
            )
        }
    }
}

@Composable
private fun stepperField(ff: FormField, kind: FieldKind.StepperFieldKind, formHandler: FormViewModel) {
    // An answer that is not an Int starts at 0. The kind's min and max bound the stepper.
    var value by remember(ff) { mutableStateOf(ff.answer as? Int ?: 0) }
    StepperView(
        value = value,
        onValueChanged = { value = it; formHandler.answer(ff, it) },
        enabled = formHandler.getIsFieldsEnabled(),
        min = kind.minValue,
        max = kind.maxValue
    )
}

@Composable
private fun menuField(ff: FormField, kind: FieldKind.MenuFieldKind, formHandler: FormViewModel) {
    // Builds "count× label" for each menu option whose value is above zero. For example, values 2
    // and 0 for two options give only "2× first label". A value that is not an Int counts as 0 and
    // is left out, and a missing answer gives "".
    fun summary() = (ff.answer as? FormField.MenuAnswer)?.menuOptions
        ?.filter { (it.value as? Int ?: 0) > 0 }
        ?.joinToString(", ") { "${it.value}× ${it.label}" }
        .orEmpty()
    var text by remember(ff) { mutableStateOf(summary()) }
    Column(Modifier.clickableDefaults(enabled = formHandler.getIsFieldsEnabled()) {
        // The summary is rebuilt from the answer after the dialog reports back.
        formHandler.openSelectDialog(ff) { text = summary(); formHandler.validateFields() }
    }) {
        // With nothing chosen, shows the menu button title, or the placeholder when that title is
        // null.
        readOnlyTextField(text = text.ifEmpty { kind.menuButtonTitle ?: kind.placeholder })
    }
}

@Composable
private fun imageUploadField(ff: FormField, formHandler: FormViewModel) {
    var image by remember(ff) { mutableStateOf(ff.answer as? ImagePickerImage) }
    ZMSingleImagePicker(
        image = image,
        setImage = { image = it; formHandler.answer(ff, it) },
        onAddClicked = {
            formHandler.choosePhoto { file ->
                if (file != null) {
                    // A null file, such as a cancelled choice, changes nothing. A chosen file is
                    // wrapped as a local image and stored as the answer.
                    image = LocalImagePickerImage(file)
                    formHandler.answer(ff, image)
                }
            }
        },
        enabled = formHandler.getIsFieldsEnabled()
    )
}
