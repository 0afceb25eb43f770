package app.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Edits reach the caller only through onValueChange, and the default ignores them. Modifier
 * applies to the whole column, labelModifier to the label and textFieldModifier to the field.
 */
@Composable
fun LabeledTextField(
    labelText: String,
    modifier: Modifier = Modifier,
    labelModifier: Modifier = Modifier,
    isError: Boolean = false,
    textFieldModifier: Modifier = Modifier,
    textFieldValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit = { },
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    trailingIcon: @Composable RowScope.() -> Unit = {}
) {
    Column(modifier = modifier) {
        // The 5dp gap sits outside labelModifier, so a background or border the caller adds to the
        // label does not cover it.
        formLabel(
            labelText = labelText,
            isFocused = isError,
            modifier = Modifier
                .padding(bottom = 5.dp)
                .then(labelModifier)
        )
        // textFieldModifier reaches only the field, not the column.
        formTextField(
            textFieldValue = textFieldValue,
            onValueChange = { onValueChange(it) },
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = imeAction,
            singleLine = singleLine,
            enabled = enabled,
            minLines = minLines,
            maxLines = maxLines,
            trailingIcon = trailingIcon,
            modifier = textFieldModifier
        )
    }
}
