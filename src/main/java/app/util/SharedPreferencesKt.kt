/*
 * Writes single values to SharedPreferences. Each write opens a fresh editor and commits it
 * asynchronously with apply, and the defaultPreferences extension reads a Context's default
 * preferences.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Each read creates a new Editor, so every write below stands alone.
 */
private val SharedPreferences.editor
    get() = edit()

/**
 * The preferences argument is ignored. Editor's own apply takes no arguments, so apply(this)
 * resolves here, and this body calls the member.
 */
private fun SharedPreferences.Editor.apply(preferences: SharedPreferences) {
    apply()
}

fun SharedPreferences.removeKey(key: String): Unit =
    editor.remove(key)
        .apply(this)

/**
 * Android treats a null value as removing the key.
 */
fun SharedPreferences.putString(key: String, value: String?): Unit =
    editor.putString(key, value)
        .apply(this)

fun SharedPreferences.putBoolean(key: String, value: Boolean): Unit =
    editor.putBoolean(key, value)
        .apply(this)

fun SharedPreferences.putInt(key: String, value: Int): Unit =
    editor.putInt(key, value)
        .apply(this)

val Context.defaultPreferences: SharedPreferences
    get() =
        @Suppress("DEPRECATION") PreferenceManager.getDefaultSharedPreferences(this)
