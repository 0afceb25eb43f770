/*
 * Holds a lambda that only invokes the composable it receives.
 */
package app.ui.compose

import androidx.compose.runtime.Composable

internal object TextFieldLambdas {

    val textFieldLambda: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        innerTextField()
    }
}
