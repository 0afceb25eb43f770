/*
 * Holds one shared decoration lambda that renders the inner text field unchanged.
 */
package app.ui.compose

import androidx.compose.runtime.Composable

internal object LabeledTextFieldSingletons {
    val lambda1: @Composable (@Composable () -> Unit) -> Unit = { innerTextField -> innerTextField() }
}
