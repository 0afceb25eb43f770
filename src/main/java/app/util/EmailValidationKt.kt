/*
 * Checks a string against Android's email pattern; an empty string returns false.
 */
package app.util

import android.util.Patterns

fun String.isValidEmail(): Boolean {
    return isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
