package app.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

private val SharedPreferences.editor2
    get() = edit()

/**
 * Edits are committed with apply, which updates memory at once and writes to disk in the
 * background.
 */
private fun SharedPreferences.Editor.apply(preferences: SharedPreferences) {
    apply()
}

/**
 * Each call opens its own editor, so several keys mean several separate writes.
 */
fun SharedPreferences.removeKey(key: String): Unit =
    editor2.remove(key)
        .apply(this)

fun SharedPreferences.putString2(key: String, value: String?): Unit =
    editor2.putString(key, value)
        .apply(this)

fun SharedPreferences.putBoolean2(key: String, value: Boolean): Unit =
    editor2.putBoolean(key, value)
        .apply(this)

fun SharedPreferences.putInt2(key: String, value: Int): Unit =
    editor2.putInt(key, value)
        .apply(this)

val Context.defaultPreferences: SharedPreferences
    get() =
        @Suppress("DEPRECATION") PreferenceManager.getDefaultSharedPreferences(this)
