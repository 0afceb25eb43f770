package ui.keyboard

import androidx.compose.foundation.text.KeyboardActionScope

/**
 * Sets up the action keys on the keyboard.
 *
 * @param onDone Called when the user indicate that they are done editing the text.
 * @param onGo Called when the user presses the Go button on the keyboard.
 * @param onNext Called when the user presses the Next button on the keyboard.
 * @param onPrevious Called when the user presses the Previous button on the keyboard.
 * @param onSearch Called when the user presses the Search button on the keyboard.
 * @param onSend Called when the user presses the Send button on the keyboard.
 */
class KeyboardActions(
    val onDone: (KeyboardActionScope.() -> Unit)? = null,
    val onGo: (KeyboardActionScope.() -> Unit)? = null,
    val onNext: (KeyboardActionScope.() -> Unit)? = null,
    val onPrevious: (KeyboardActionScope.() -> Unit)? = null,
    val onSearch: (KeyboardActionScope.() -> Unit)? = null,
    val onSend: (KeyboardActionScope.() -> Unit)? = null
) {
    companion object {
        /**
         * Default instance without any ime actions.
         */
        val Default = KeyboardActions()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is KeyboardActions) return false

        // Callbacks are compared by reference. Two instances built from separately created lambdas
        // are unequal even when the lambdas have the same body.
        if (onDone !== other.onDone) return false
        if (onGo !== other.onGo) return false
        if (onNext !== other.onNext) return false
        if (onPrevious !== other.onPrevious) return false
        if (onSearch !== other.onSearch) return false
        return onSend === other.onSend
    }

    override fun hashCode(): Int {
        // Identical references always give identical hash codes, so this stays consistent with the
        // identity-based equals. A null callback counts as 0.
        var result = onDone?.hashCode() ?: 0
        result = 31 * result + (onGo?.hashCode() ?: 0)
        result = 31 * result + (onNext?.hashCode() ?: 0)
        result = 31 * result + (onPrevious?.hashCode() ?: 0)
        result = 31 * result + (onSearch?.hashCode() ?: 0)
        result = 31 * result + (onSend?.hashCode() ?: 0)
        return result
    }
}
