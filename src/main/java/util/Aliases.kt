/*
 * Small top-level helpers. The string-resource pair reads through the Context's resources, and the
 * JSON, string and density helpers hand their arguments to the app.util and app.compose.extensions
 * functions of the same names.
 */
package util

import android.content.Context
import androidx.annotation.StringRes
import org.json.JSONObject
import app.util.getStringOrNull as stringOrNull

/** Helpers that callers import from `util`; each forwards to the one in app.util. */
fun Context.getStringResource(@StringRes resource: Int): String = resources.getString(resource)

/**
 * The JvmName keeps this form apart on the JVM from the extension above, which also compiles to a
 * static method taking a Context and an Int.
 */
@JvmName("getStringResourceOf") fun getStringResource(context: Context, @StringRes resource: Int): String = context.getStringResource(resource)

fun jsonObjectOf(vararg values: Pair<String, *>): JSONObject = app.util.jsonObjectOf(*values)

/**
 * Calling through the import alias makes the body use app.util's extension and not this one.
 */
fun JSONObject.getStringOrNull(name: String): String? = stringOrNull(name)

@androidx.compose.runtime.Composable
fun <T> withDensity(converter: androidx.compose.ui.unit.Density.() -> T): T = app.compose.extensions.withDensity(converter)
