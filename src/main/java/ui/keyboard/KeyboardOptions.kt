/*
 * Holds keyboard settings for a text field and turns them into Compose ImeOptions through
 * toImeOptions. KeyboardCapitalization.d, KeyboardType.i and ImeAction.i are the defaults, and the
 * resolve helpers replace them with other values. The helpers do the same for a null autocorrect
 * flag and null hint locales. Platform IME options are accepted but not stored, so equals,
 * hashCode and toString all see them as null.
 */
package ui.keyboard

import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PlatformImeOptions
import androidx.compose.ui.text.intl.LocaleList

class KeyboardOptions(
    val capitalization: KeyboardCapitalization = KeyboardCapitalization.d,
    val autoCorrectEnabled: Boolean? = null,
    val keyboardType: KeyboardType = KeyboardType.i,
    val imeAction: ImeAction = ImeAction.i,
    @Suppress("UNUSED_PARAMETER") platformImeOptions: PlatformImeOptions? = null,
    val showKeyboardOnFocus: Boolean? = null,
    val hintLocales: LocaleList? = null
) {
    /**
     * The cast to Boolean? makes this call resolve to the primary constructor, because passing the
     * plain Boolean would select this same constructor again.
     */
    constructor(
        capitalization: KeyboardCapitalization = KeyboardCapitalization.d,
        autoCorrectEnabled: Boolean,
        keyboardType: KeyboardType = KeyboardType.i,
        imeAction: ImeAction = ImeAction.i,
        platformImeOptions: PlatformImeOptions? = null,
        showKeyboardOnFocus: Boolean? = null,
        hintLocales: LocaleList? = null
    ) : this(
        capitalization = capitalization,
        autoCorrectEnabled = autoCorrectEnabled as Boolean?,
        keyboardType = keyboardType,
        imeAction = imeAction,
        platformImeOptions = platformImeOptions,
        showKeyboardOnFocus = showKeyboardOnFocus,
        hintLocales = hintLocales
    )

    companion object {
        /**
         * Property for the default keyboard options.
         */
        val Default = KeyboardOptions()

        private val TextDefault = KeyboardOptions(
            capitalization = KeyboardCapitalization.d,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.f,
            imeAction = ImeAction.i
        )
    }

    /**
     * The given platform ime options are not kept, so this is always `null`.
     */
    val platformImeOptions: PlatformImeOptions?
        get() = null

    /**
     * Returns [capitalization] if it was provided, or [KeyboardCapitalization.b] otherwise.
     */
    private fun resolveCapitalization(): KeyboardCapitalization {
        // Only the exact value KeyboardCapitalization.d is replaced, and any other value passes
        // through unchanged.
        return if (capitalization == KeyboardCapitalization.d) {
            KeyboardCapitalization.b
        } else {
            capitalization
        }
    }

    /**
     * Returns [autoCorrectEnabled] value back if it was provided, or returns `true` by default.
     */
    private fun resolveAutoCorrect(): Boolean = autoCorrectEnabled ?: true

    /**
     * Returns [keyboardType] if it was provided, or [KeyboardType.h] if
     * unspecified.
     */
    private fun resolveKeyboardType(): KeyboardType {
        return if (keyboardType == KeyboardType.i) {
            KeyboardType.h
        } else {
            keyboardType
        }
    }

    /**
     * Returns [imeAction] if it was provided, or [ImeAction.a] if
     * unspecified.
     */
    fun resolveImeAction(): ImeAction = if (imeAction == ImeAction.i) {
        ImeAction.a
    } else {
        imeAction
    }

    /**
     * Returns [hintLocales] value back if it was provided, or the fallback [LocaleList] otherwise.
     */
    private fun resolveHintLocales(): LocaleList {
        // Null hint locales fall back to the list from LocaleList.x.b(), which is evaluated again
        // on each call.
        return hintLocales ?: LocaleList.x.b()
    }

    /**
     * Returns [ImeOptions] created from this [KeyboardOptions] instance.
     */
    fun toImeOptions(singleLine: Boolean): ImeOptions {
        // The arguments are positional, so their order must match the ImeOptions constructor. The
        // null fills the platform options slot, which matches the getter that always returns null.
        return ImeOptions(
            singleLine,
            resolveCapitalization(),
            resolveAutoCorrect(),
            resolveKeyboardType(),
            resolveImeAction(),
            null,
            resolveHintLocales()
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is KeyboardOptions) return false

        if (capitalization != other.capitalization) return false
        // Raw values are compared, not resolved ones. For example, autoCorrectEnabled null and
        // true both resolve to true in toImeOptions, yet two such options are not equal.
        if (autoCorrectEnabled != other.autoCorrectEnabled) return false
        if (keyboardType != other.keyboardType) return false
        if (imeAction != other.imeAction) return false
        if (showKeyboardOnFocus != other.showKeyboardOnFocus) return false
        if (hintLocales != other.hintLocales) return false

        return true
    }

    override fun hashCode(): Int {
        var result = capitalization.hashCode()
        result = 31 * result + (autoCorrectEnabled?.hashCode() ?: 0)
        result = 31 * result + (keyboardType.hashCode())
        result = 31 * result + (imeAction.hashCode())
        // The getter always returns null, so this step only multiplies by 31 and adds 0. That
        // keeps hashCode consistent with equals, which does not compare this field.
        result = 31 * result + (platformImeOptions?.hashCode() ?: 0)
        result = 31 * result + (showKeyboardOnFocus?.hashCode() ?: 0)
        result = 31 * result + (hintLocales?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "KeyboardOptions(" +
            "capitalization=$capitalization, " +
            "autoCorrectEnabled=$autoCorrectEnabled, " +
            "keyboardType=$keyboardType, " +
            "imeAction=$imeAction, " +
            "platformImeOptions=$platformImeOptions, " +
            "showKeyboardOnFocus=$showKeyboardOnFocus, " +
            "hintLocales=$hintLocales)"
    }
}
