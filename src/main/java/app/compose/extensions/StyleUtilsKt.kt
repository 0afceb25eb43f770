package app.compose.extensions

import f3.f_2
import f3.k_2
import g3.e_2

fun f_2.a_2.applyOptions(
    placeholderRes: Int = 0,
    crossfade: Boolean = false,
    crossfadeMillis: Int = 200,
    contentScale: e_2? = e_2.FILL
): f_2.a_2 {
    // 0 means no placeholder, since 0 is never a valid resource id.
    if (placeholderRes != 0) applyDefaults(placeholderRes)
    // Crossfade needs both the flag and a positive duration.
    if (crossfade && crossfadeMillis > 0) k_2.d(this, crossfadeMillis)
    contentScale?.let { k(it) }
    return this
}

fun f_2.a_2.applyDefaults(placeholderRes: Int): f_2.a_2 = apply {
    k_2.u(this, placeholderRes)
    k_2.e(this, placeholderRes)
    k_2.g(this, placeholderRes)
}
