/*
 * Draws a full-width, single-line search field with a leading search icon, the theme's input shape
 * and body text, and no indicator line whether focused or not. The text is hoisted: the caller
 * owns value and receives each edit through onValueChange.
 */
package app.ui.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import ui.theme.AppTheme

/**
 * Single-line search field with a search icon, on the theme's input background; [placeholder] shows
 * while it is empty; with [autoFocus] it takes the focus (and the keyboard) when it first shows.
 */
@Composable
fun SearchTextField(
    modifier: Modifier = Modifier,
    placeholder: String = "",
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    autoFocus: Boolean = false,
) {
    // Remembered, so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so the effect runs once when it enters composition with autoFocus on; later
    // recompositions do not request focus again.
    if (autoFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // The focus requester is chained after the caller's modifier, so requestFocus reaches this
    // text field.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().focusRequester(focusRequester),
        placeholder = { Text(placeholder, style = AppTheme.typography.body) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = AppTheme.shapes.input,
        textStyle = AppTheme.typography.body,
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
