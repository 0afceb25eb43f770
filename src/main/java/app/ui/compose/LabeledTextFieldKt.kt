/*
 * Lays out a form field as a column with a label above a text field, passing the label text and
 * the required flag to formLabel and handing every keyboard, line-count and enabled setting
 * through unchanged to formTextField.
 */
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

@Composable
fun LabeledTextField(
    label: String,
    modifier: Modifier = Modifier,
    labelModifier: Modifier = Modifier,
    required: Boolean = false,
    textFieldModifier: Modifier = Modifier,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit = { },
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    content: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField -> innerTextField() }
) {
    Column(modifier = modifier) {
        // The 5dp bottom padding is applied before labelModifier, so whatever the caller adds sits
        // inside that gap rather than replacing it.
        formLabel(
            text = label,
            star = required,
            modifier = Modifier
                .padding(bottom = 5.dp)
                .then(labelModifier)
        )
        // content becomes the decorationBox, so by default the inner field is drawn with nothing
        // around it; each edit reaches the caller through the wrapping onValueChange lambda.
        formTextField(
            textFieldValue = value,
            onValueChange = { onValueChange(it) },
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = imeAction,
            singleLine = singleLine,
            enabled = enabled,
            minLines = minLines,
            maxLines = maxLines,
            decorationBox = content,
            modifier = textFieldModifier
        )
    }
}
