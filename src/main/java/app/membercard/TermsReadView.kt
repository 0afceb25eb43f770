package app.membercard

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.footerButton
import app.ui.compose.ZMButton
import nl.fentevex.base.screens.textpage.TextPageScreenView

class TermsReadView(context: Context, lifecycleOwner: LifecycleOwner) : TextPageScreenView(context, lifecycleOwner) {
	var onAcceptButtonClicked: () -> Unit = { emptyAcceptAction() }
	/**
	 * Keeps the accept button disabled until the end is reached.
	 */
	private var hasReadWholePage by mutableStateOf(false)
	private var lastMaxScrollValue by mutableStateOf(0)

	/**
	 * The default empty implementation of the accept button click callback.
	 */
	private fun emptyAcceptAction() {
		// Empty
	}

	/**
	 * Invokes the accept button click callback.
	 */
	private fun invokeAcceptCallback() {
		onAcceptButtonClicked()
	}

	/**
	 * Renders the footer with the accept button, which is enabled once the whole page has been read.
	 */
	@Composable
	override fun renderFooterContent() {
		val modifier = Modifier.footerButton()

		ZMButton(onClick = ::invokeAcceptCallback, modifier = modifier, enabled = hasReadWholePage, content = MemberCardTermsComposables.termsButtonComposable)
	}

	override suspend fun onScrollStateChanged(scroll: ScrollState) {
		if (scroll.canScrollForward) {
			// The content grew, so the new part has not been read yet
			if (scroll.maxValue > lastMaxScrollValue) {
				hasReadWholePage = false
			}
		} else {
			// No forward scroll left means the end is reached; content too short to scroll counts
			// as read at once.
			hasReadWholePage = true
		}

		// Stored after the check, so growth is measured against the previous pass: 800 to 1200
		// short of the end clears the flag.
		lastMaxScrollValue = scroll.maxValue
	}
}
