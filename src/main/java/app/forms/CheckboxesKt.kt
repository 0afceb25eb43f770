/*
 * Renders a vertical column with one labeled checkbox per option, checked when that option appears
 * in selectedOptions. Tapping a row only reports the option through onSelectItem, because the
 * composable keeps no selection state of its own. The caller must update selectedOptions for a
 * checkmark to change.
 */
package app.forms

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.compose.LabeledCheckBox
import ui.theme.AppTheme
import app.form.FormField

@Composable
fun CheckboxesView(
    modifier: Modifier = Modifier,
    options: List<FormField.SelectOption>,
    selectedOptions: List<FormField.SelectOption>,
    onSelectItem: (FormField.SelectOption) -> Unit,
    enabled: Boolean = true
) {
    Column(
        modifier = modifier
    ) {
        for (option in options) {
            // Each row checks membership with contains, which is a linear scan of selectedOptions
            // using the option's equality.
            LabeledCheckBox(
                checked = selectedOptions.contains(option),
                onCheckedChange = { onSelectItem(option) },
                modifier = Modifier.fillMaxWidth(),
                spacing = 0.dp,
                verticalAlignment = Alignment.CenterVertically,
                enabled = enabled,
                labelContent = {
                    Text(option.title, style = AppTheme.typography.body)
                }
            )
        }
    }
}
