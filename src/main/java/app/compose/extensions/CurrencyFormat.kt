/*
 * Formats a Double as money using the currency format of the nl-NL locale.
 */
package app.compose.extensions

import java.text.NumberFormat
import java.util.Locale

fun Double.formatCurrency(): String {
    val formatter = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("nl-NL"))
    return formatter.format(this)
}
