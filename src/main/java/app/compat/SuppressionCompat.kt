package app.compat

import app.suppression.SuppressionStrategy

abstract class SuppressionCompat : SuppressionStrategy() {

    override fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed exists only from API level 19; lower levels fall back to the
        // base strategy.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
            return
        }

        super.addSuppressedSafely(cause, exception)
    }

    // An unknown SDK level (e.g. not running on Android) counts as supported.
    private fun isSdkAtLeast(minSdk: Int): Boolean {
        val sdk = SdkVersion.sdkInt ?: return true
        return sdk >= minSdk
    }

    private class SdkVersion {
        companion object {
            val instance = SdkVersion()

            // Read reflectively so this also works where android.os.Build is absent.
            val sdkInt: Int? = runCatching {
                // A failed lookup, a non-Int value or a non-positive value all become null.
                val clazz = Class.forName("android.os.Build\$VERSION")
                val field = clazz.getField("SDK_INT")
                (field.get(null) as? Int)?.takeIf { it > 0 }
            }.getOrNull()
        }
    }
}
