/*
 * Adds a Modifier extension that hides an element from accessibility services by applying one
 * shared semantics callback.
 */
@file:JvmName("SemanticsHelper")

package ui.semantics

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics

/**
 * Hides the modified element from accessibility services.
 */
fun Modifier.withSemanticsCallback(): Modifier {
    return semantics(properties = Callback)
}

/**
 * As an object, one instance serves every call instead of a new lambda each time.
 */
private object Callback : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.hideFromAccessibility()
    }
}
