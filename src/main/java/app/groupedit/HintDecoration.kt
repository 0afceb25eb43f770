package app.groupedit

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import ui.theme.AppTheme

/**
 * Text field decoration that shows [hint] in the hint colour behind the input while [value] is
 * empty.
 */
@Composable
fun renderHintDecoration(value: String, hint: String, innerTextField: @Composable () -> Unit) {
    Box {
        if (value.isEmpty()) {
            Text(hint, color = AppTheme.colors.inputHint, style = AppTheme.typography.body)
        }
        innerTextField()
    }
}
