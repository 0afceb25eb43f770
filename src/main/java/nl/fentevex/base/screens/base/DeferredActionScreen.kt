/*
 * Screen base that holds actions until the screen is resumed and hides the keyboard on pause.
 * runWhenResumed runs a block at once when the lifecycle is at least RESUMED and otherwise stores
 * it by key. onResume then runs every stored block and clears them.
 */
package nl.fentevex.base.screens.base

import androidx.lifecycle.Lifecycle
import nl.fentevex.base.FentevexMainActivity
import app.screens.Screen
import app.util.KeyboardHelper

abstract class DeferredActionScreen : Screen() {

    enum class Visibility {
        NOT_SET, VISIBLE, GONE
    }

    val mainActivity: FentevexMainActivity?
        get() = activity as? FentevexMainActivity

    var visibility = Visibility.NOT_SET
    var visibility2: Visibility get() = visibility; set(value) { visibility = value }
    private val pendingActions = mutableMapOf<String, () -> Unit>()

    override fun onResume() {
        super.onResume()
        pendingActions.forEach { it.value() }
        pendingActions.clear()
    }

    override fun onPause() {
        super.onPause()
        KeyboardHelper.hideKeyboard(activity)
    }

    protected fun runWhenResumed(key: String, block: () -> Unit) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            block()
        } else {
            // A second block under the same key replaces the first, so only the latest runs.
            pendingActions[key] = block
        }
    }
}
