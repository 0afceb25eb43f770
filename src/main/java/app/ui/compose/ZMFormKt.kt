/*
 * Builds a small set of Compose form widgets: labels with an optional required star, text fields
 * with the input background and a faint dashed border, and columns that put a label above a field.
 * formTextField is the core, and formTextFieldState, readOnlyTextField and FormTextField all
 * forward to it. FormField and LabeledFormField both forward to labeledField, which stacks
 * formLabel over the given content. Callers own the text: fields show only the value passed in and
 * report edits through onValueChange.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.extensions.dashedBorder
import app.core.AppDimens
import ui.theme.AppTheme

// Input look: the enabled or disabled input background in the input shape, with padding inside it.
@Composable
fun Modifier.inputBackground(enabled: Boolean, padding: PaddingValues = PaddingValues(AppDimens.inputPadding)): Modifier =
    background(AppTheme.colors.getInputBackgroundColor(enabled), AppTheme.shapes.input).padding(padding)

// Builds the label text, appending " *" in its own span when star is set.
fun annotatedText(text: String, star: Boolean): AnnotatedString = buildAnnotatedString {
    append(text)
    if (star) {
        // Color.Unspecified leaves the span's color unset, so the star takes the label's own text
        // color; for example, text "Name" with star set gives "Name *".
        withStyle(SpanStyle(color = Color.Unspecified)) {
            append(" *")
        }
    }
}

// styleSize is part of the signature but is not applied to the text.
@Composable
fun formLabel(modifier: Modifier = Modifier, text: String, styleSize: TextUnit = 12.sp, star: Boolean = false) {
    Text(
        text = annotatedText(text, star),
        modifier = modifier.then(Modifier.alpha(0.7f)),
        style = MaterialTheme.typography.body2
    )
}

/**
 * Renders a BasicTextField with the form look; it holds no text state, so typed edits show only if
 * the caller feeds the new value back through onValueChange.
 */
@Composable
fun formTextField(
    modifier: Modifier = Modifier,
    textFieldValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit = {},
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    autoCorrect: Boolean = true,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField -> innerTextField() }
) {
    val focusManager = LocalFocusManager.current
    // Disabled fields use the same color at half opacity
    val textColor = if (enabled) {
        MaterialTheme.colors.onSurface
    } else {
        MaterialTheme.colors.onSurface.copy(alpha = 0.5f)
    }
    val style = MaterialTheme.typography.body1.copy(color = textColor, fontSize = 16.sp)
    // fillMaxWidth comes first so the background and dashed border span the full width; a disabled
    // field also gets the disabled input background from inputBackground.
    val textModifier = modifier.fillMaxWidth().inputBackground(enabled)
        .dashedBorder(2.dp, Color.Black.copy(alpha = 0.07f), AppTheme.shapes.input, 4.dp, 4.dp)
    // Positional arguments follow the KeyboardOptions order of capitalization, autoCorrect,
    // keyboardType and then imeAction.
    val keyboardOptions = KeyboardOptions(capitalization, autoCorrect, keyboardType, imeAction)
    // Done clears focus and Next moves focus to the next focusable element; each handler runs only
    // when the keyboard sends that action, which depends on imeAction.
    val keyboardActions = KeyboardActions(
        onDone = { focusManager.clearFocus() },
        onNext = { focusManager.moveFocus(FocusDirection.Next) }
    )
    // Arguments are positional: the literal false is readOnly, and maxLines comes before minLines,
    // so reordering them changes behaviour. When singleLine is true, BasicTextField keeps the text
    // on one line whatever maxLines is.
    BasicTextField(
        textFieldValue,
        { onValueChange(it) },
        textModifier,
        enabled,
        false,
        style,
        keyboardOptions,
        keyboardActions,
        singleLine,
        maxLines,
        minLines,
        decorationBox = decorationBox
    )
}

@Composable
fun formTextFieldState(
    modifier: Modifier = Modifier,
    textFieldValue: MutableState<TextFieldValue>,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    autoCorrect: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE
) {
    // The state is read during composition and written on each edit, so the next recomposition
    // shows the new text; enabled and decorationBox keep their defaults here.
    formTextField(
        modifier = modifier,
        textFieldValue = textFieldValue.value,
        onValueChange = { textFieldValue.value = it },
        capitalization = capitalization,
        keyboardType = keyboardType,
        imeAction = imeAction,
        autoCorrect = autoCorrect,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines
    )
}

@Composable
fun labeledField(
    modifier: Modifier = Modifier,
    labelModifier: Modifier = Modifier,
    labelText: String,
    star: Boolean = false,
    field: @Composable () -> Unit
) {
    Column(modifier = modifier) {
        // The 5.dp gap under the label comes before labelModifier, so the caller's label modifiers
        // are chained after it.
        formLabel(Modifier.padding(bottom = 5.dp).then(labelModifier), labelText, star = star)
        field()
    }
}

@Composable
fun readOnlyTextField(modifier: Modifier = Modifier, text: String) {
    // A new TextFieldValue is built from text on each composition and the change handler drops
    // edits; enabled = false gives half-opacity text and the disabled background.
    formTextField(modifier, TextFieldValue(text), {}, enabled = false)
}

/**
 * Maps required to the label star; LabeledFormField below passes the same arguments to
 * labeledField.
 */
@Composable
fun FormField(modifier: Modifier = Modifier, label: String, required: Boolean = false, content: @Composable () -> Unit) =
    labeledField(modifier = modifier, labelText = label, star = required, field = content)

@Composable
fun LabeledFormField(modifier: Modifier = Modifier, label: String, required: Boolean = false, content: @Composable () -> Unit) =
    labeledField(modifier = modifier, labelText = label, star = required, field = content)

/**
 * Forwards by position, so its parameter order must match formTextField's; decorationBox keeps the
 * default, which draws only the inner text field.
 */
@Composable
fun FormTextField(
    modifier: Modifier = Modifier,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit = {},
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    autoCorrect: Boolean = true,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
) = formTextField(modifier, value, onValueChange, capitalization, keyboardType, imeAction, autoCorrect, enabled, singleLine, minLines, maxLines)
