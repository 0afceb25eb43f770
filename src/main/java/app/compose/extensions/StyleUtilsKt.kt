/*
 * Configures Coil image requests. Placeholder, crossfade and scale are each set only when enabled,
 * and one drawable serves the placeholder, error and fallback states.
 */
package app.compose.extensions

import coil.request.ImageRequest
import coil.size.Scale

fun ImageRequest.Builder.applyOptions(
    placeholderRes: Int = 0,
    crossfade: Boolean = false,
    crossfadeMillis: Int = 200,
    contentScale: Scale? = Scale.FILL
): ImageRequest.Builder {
    // A resource id of 0 means no placeholder.
    if (placeholderRes != 0) applyDefaults(placeholderRes)
    // Crossfade is set only when enabled with a positive duration.
    if (crossfade && crossfadeMillis > 0) crossfade(crossfadeMillis)
    // Passing null leaves the builder's scale untouched.
    contentScale?.let { scale(it) }
    return this
}

fun ImageRequest.Builder.applyDefaults(placeholderRes: Int): ImageRequest.Builder = apply {
    placeholder(placeholderRes)
    error(placeholderRes)
    fallback(placeholderRes)
}
