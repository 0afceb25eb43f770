package app.util

import android.util.Log

/** Writes to logcat. Plain log lines appear only while debugging is enabled. */
object Logger {
    private const val TAG = "Fentevex"

    private var debug = false

    fun setDebug(isDebug: Boolean) {
        debug = isDebug
    }

    fun isEnabled(): Boolean = debug

    fun log(text: String) {
        if (debug) Log.d(TAG, text)
    }

    fun warn(text: String) {
        Log.w(TAG, text)
    }

    fun error(text: String) {
        Log.e(TAG, text)
    }
}
