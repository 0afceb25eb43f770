/*
 * Edits a free-text survey answer in a multi-line field at least 200 dp tall. A remembered
 * TextFieldValue holds the text and cursor. Each edit passes through onTextChanged and
 * applyTextChange, which store it, write its text into formField.answer and pass it to
 * onAnswerChange. While the text is empty, a hint string is drawn, and a one-time effect focuses a
 * field that starts out empty.
 */
package app.survey

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.form.FormField
import app.main.StringIds
import app.ui.compose.formTextField
import ui.theme.AppTheme

@Composable
fun SurveyTextQuestionField(
    modifier: Modifier = Modifier,
    formField: FormField,
    onAnswerChange: (String) -> Unit
) {
    val text = remember {
        // This is seeded only on first composition from the answer's toString, so an answer of 42
        // starts as "42", while any later edit stores a String.
        mutableStateOf(TextFieldValue(formField.answer?.toString() ?: ""))
    }
    val focusRequester = remember { FocusRequester() }

    formTextField(
        modifier = modifier
            .heightIn(min = 200.dp)
            .padding(
                horizontal = AppDimens.horizontalPadding(),
                vertical = AppDimens.verticalPadding()
            )
            .focusRequester(focusRequester),
        textFieldValue = getTextValue(text),
        onValueChange = {
            onTextChanged(formField, onAnswerChange, text, it)
        },
        singleLine = false,
        decorationBox = {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                // This reads the remembered state, so the hint vanishes on the first typed
                // character and returns when the text is cleared.
                if (getTextFieldValue(text).text.isEmpty()) {
                    Text(
                        text = stringResource(StringIds.tf),
                        color = AppTheme.colors.inputHint
                    )
                }
                // The inner text field is drawn after the hint, so it sits on top of it in the
                // same Box.
                it()
            }
        }
    )

    // Focus the field on first show when there is no answer yet
    LaunchedEffect(null) {
        // The key is constant, so this runs once while the field stays in composition, and
        // clearing the text later does not refocus it.
        if (getTextFieldValue(text).text.isEmpty()) {
            focusRequester.requestFocus()
        }
    }
}

private fun getTextValue(text: MutableState<TextFieldValue>): TextFieldValue {
    return text.value
}

private fun setTextValue(text: MutableState<TextFieldValue>, value: TextFieldValue) {
    text.value = value
}

private fun applyTextChange(
    formField: FormField,
    onAnswerChange: (String) -> Unit,
    text: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    // Local state is updated first, so the field shows the edit whatever the caller does with it.
    setTextValue(text, value)
    formField.answer = value.text
    onAnswerChange(value.text)
}

private fun getTextFieldValue(text: MutableState<TextFieldValue>): TextFieldValue {
    return getTextValue(text)
}

private fun onTextChanged(
    formField: FormField,
    onAnswerChange: (String) -> Unit,
    text: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    applyTextChange(formField, onAnswerChange, text, value)
}
