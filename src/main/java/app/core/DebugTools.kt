package app.core

import android.content.Context
import android.webkit.WebView
import app.util.Logger

object DebugTools {
    /** In debug, web content can be inspected; otherwise not. */
    fun configure(context: Context) {
        WebView.setWebContentsDebuggingEnabled(Logger.isEnabled())
    }
}
