package app.lifecycle

import androidx.lifecycle.LifecycleOwner

/** Default factory that fails when no lifecycle owner has been provided. */
internal object MissingLifecycleOwner : () -> LifecycleOwner {
    /**
     * Always throws and never returns an owner.
     */
    override fun invoke(): LifecycleOwner {
        throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
    }
}
