package components

import androidx.compose.runtime.Composable
import app.core.AlertDialog

/** Composables that callers import from `components`; each forwards to the one in app.ui.compose. */
@Composable
fun alertFromHandler(dialog: AlertDialog) = app.ui.compose.alertFromHandler(dialog)
