package app.lifecycle

import A0.I0_2
import A0.w_2
import F6.a_2
import androidx.lifecycle.LifecycleOwner

/**
 * The Compose UI `LocalLifecycleOwner`, looked up by reflection. If the lookup fails, or its getter carries
 * the [a_2] annotation, a local created with [MissingLifecycleOwner] as default factory is used instead.
 */
@Suppress("UNCHECKED_CAST")
val lifecycleOwner = runCatching<I0_2<LifecycleOwner>?> {
    val facade = LifecycleOwner::class.java.classLoader!!.loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
    val method = facade.getMethod("getLocalLifecycleOwner")
    // A getter carrying [a_2] is not invoked, so the fallback local is used instead of the
    // reflected one.
    val isPatched = method.annotations.any { it is a_2 }
    if (!isPatched) {
        // `as?` turns an unexpected return type into null, which also selects the fallback.
        method.invoke(null) as? I0_2<LifecycleOwner>
    } else {
        null
    }
}.getOrNull() ?: w_2.f(MissingLifecycleOwner)
