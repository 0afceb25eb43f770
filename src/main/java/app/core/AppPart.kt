/*
 * AppPart names the three app parts and keeps the current one in process-wide companion state;
 * setCurrent stores the new part before notifying the single listener, if one is set, so the
 * listener reads the updated currentPart.
 */
package app.core

enum class AppPart {
    MAIN,
    LUSTRUM,
    BELRAREX;

    companion object AppPartState {
        private var current: AppPart = MAIN
        private var appChangedListener: (() -> Unit)? = null

        val currentPart: AppPart get() = current

        val changedListener: (() -> Unit)? get() = appChangedListener

        fun setCurrent(value: AppPart) {
            current = value
            changedListener?.invoke()
        }

        fun setChangedListener(listener: (() -> Unit)?) {
            appChangedListener = listener
        }
    }
}
