/*
 * Wraps an effect callback and an enabled check in a RememberedEffect held by remember, so a new
 * one is built only when a key differs from the previous composition; one-key, two-key and
 * first-key-skipping variants share this shape.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
@NonRestartableComposable
fun StateChangeEffect(
    key: Any?,
    enabled: () -> Boolean = { true },
    effect: () -> Unit
) {
    remember(key) {
        RememberedEffect(
            enabled = enabled,
            effect = effect
        )
    }
}

@Composable
@NonRestartableComposable
fun StateChangeEffect(
    key1: Any?,
    key2: Any?,
    enabled: () -> Boolean = { true },
    effect: () -> Unit
) {
    remember(key1, key2) {
        RememberedEffect(
            enabled = enabled,
            effect = effect
        )
    }
}

@Composable
@NonRestartableComposable
fun StateChangeEffectIgnoringInitial(
    key: Any?,
    enabled: () -> Boolean = { true },
    effect: () -> Unit
) {
    // Starts true, so the effect built on first composition gets condition false; when firstCall
    // clears it, effects built for later keys get condition true.
    var initialKey by remember { mutableStateOf(true) }

    remember(key) {
        RememberedEffect(
            firstCall = { initialKey = false },
            enabled = enabled,
            effect = effect,
            condition = !initialKey
        )
    }
}

@Composable
fun stateChangeEffect(key: Any?, enabled: () -> Boolean = { true }, effect: () -> Unit) = StateChangeEffect(key, enabled, effect)
