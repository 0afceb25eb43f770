/*
 * Holds two composable lambdas that each show one localized string, one as plain content and one
 * for a RowScope button slot.
 */
package app.forms3

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Each lambda is built once when the object initializes, so every read returns the same instance.
 */
object PersonalEditComposableSingletons {
	// Lambda 1: text (line 89)
	val lambda1Composable: @Composable () -> Unit = {
		Text(stringResource(R.string.personal_edit_label))
	}

	// Lambda 2: ZMButton content (line 113)
	val lambda2Composable: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.personal_edit_button))
	}
}
