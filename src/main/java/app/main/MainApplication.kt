/*
 * Base application class that wires up startup services: tracking, session restore, push token
 * logging and a default rich-text style derived from the app theme. initialize sets these up in
 * order and registers style and config change listeners, so the rich-text default is rebuilt
 * whenever either changes. Subclasses can override each step. onDebugChanged applies the debug
 * flag to logging, debug tools and crash reporting, then opens local storage.
 */
package app.main

import android.app.Application
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.core.AppConfig
import app.core.ConfigUpdates
import app.core.DebugTools
import app.core.StyleUpdates
import app.extensions.ContextUtils
import app.util.Logger
import richtext.spans.RichTextStyle
import app.session.SessionState
import app.tracking.Tracker
import app.tracking.config.LoginConfig
import app.util.AppStorage
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.messaging.FirebaseMessaging

abstract class MainApplication : Application() {

    /**
     * This count is shared by all retryInit calls and is never reset. A first call that fails at 1
     * resets storage, retries at 2 and rethrows if that fails too; any later call starts above 1,
     * so a failure there rethrows without a reset.
     */
    private var retryCount = 0

    // Opening the storage is retried once after a reset; a second failure is rethrown.
    private fun retryInit() {
        try {
            retryCount++
            AppStorage.open(this)
        } catch (e: Exception) {
            if (retryCount > 1) throw e
            AppStorage.reset(this)
            retryInit()
        }
    }

    open fun initialize() {
        setupTracker()

        SessionState.update(AppStorage.load(ContextUtils.settings(this)))
        if (AppConfig.isNotificationsEnabled()) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { logFirebaseToken(it) }
        }

        // Both listeners rebuild the same default, and the direct call after them applies it once
        // for the current config.
        StyleUpdates.onChange { initSdkConfig() }
        ConfigUpdates.onChange { initSdkConfig() }

        initSdkConfig()
    }

    private fun logFirebaseToken(task: Task<String>) {
        if (task.isSuccessful) Logger.log("Firebase token: " + task.result)
        else Logger.log("Firebase Installations Service is unavailable. Check your internet connection and/or configuration")
    }

    open fun setupTracker() {
        Tracker.setup(
            this,
            createLoginConfig()
        )
    }

    open fun createLoginConfig(): LoginConfig? {
        val config = AppConfig
        val userAgent = config.tracking().userAgent()
        // With no user agent there is no login config, so null goes to Tracker.setup; otherwise
        // the config carries exactly one header.
        val loginConfig = userAgent?.let {
            LoginConfig.Builder().run {
                add(config.tracking().userAgentHeader(), it)
                build()
            }
        }
        return loginConfig
    }

    open fun onDebugChanged(isDebug: Boolean) {
        Logger.setDebug(isDebug)
        DebugTools.configure(this)
        // Crash collection is enabled only when not in debug.
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(!isDebug)
        retryInit()
    }

    open fun initSdkConfig() {
        val config = AppConfig

        // An unspecified body font size or line height falls back to 16.sp or 1.3.em. For example,
        // a theme with 14.sp and no line height gives 14.sp and 1.3.em. The span style is bold and
        // underlined, in the secondary colour.
        RichTextStyle.setDefault(
            RichTextStyle(
                config.appTheme.typography.fontFamily,
                config.appTheme.colors.text,
                SpanStyle(
                    color = config.appTheme.colors.secondary,
                    fontWeight = FontWeight.Bold,
                    textDecoration = TextDecoration.Underline,
                ),
                config.appTheme.typography.body.fontSize
                    .takeIf { it != TextUnit.Unspecified }
                    ?: 16.sp,
                config.appTheme.typography.body.lineHeight
                    .takeIf { it != TextUnit.Unspecified }
                    ?: 1.3.em,
                config.appTheme.colors.text,
                config.appTheme.typography.fontFamily
            )
        )
    }

}
