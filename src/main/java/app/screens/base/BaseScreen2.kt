/*
 * Holds the shared state of a page hosted by a parent screen: an active flag, a Compose-observable
 * loading flag and a replaceable back condition, plus empty lifecycle hooks for subclasses to
 * override. onBackPressed and handleBack work as a pair: the first deactivates the page and closes
 * it, and the second closes it or turns it active again.
 */
package app.screens.base

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import app.navigation.ScreenStack

abstract class BaseScreen2 {

    lateinit var parentScreen: BaseScreen

    var navigator: ScreenStack? = null

    open var active = true

    /**
     * Held in Compose state so that composables reading isLoading recompose when setLoading
     * changes it.
     */
    private val loading = mutableStateOf(false)

    /** Checked by [handleBack] together with the loading state. */
    var backCondition: () -> Boolean = ::defaultBackCondition

    private fun defaultBackCondition() = false

    /** Called once, when the host screen's view is ready and the page has its host and navigator. */
    open fun onCreate() {}

    open fun onEnter() {}

    open fun isModal() = false

    fun isLoading() = loading.value

    abstract fun getTitle(context: Context): String

    abstract fun createContent(): CheckInPageContent

    open fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
    }

    /**
     * Runs onClose at most once while active stays false; a later press does nothing until
     * something such as handleBack sets active to true again.
     */
    open fun onBackPressed() {
        if (active) {
            active = false
            onClose()
        }
    }

    open fun onPause() {}

    open fun onStop() {}

    open fun onClose() {}

    open fun onDestroy() {}

    open fun onRefresh() {}

    /**
     * With the default condition, which always returns false, this never closes the page and only
     * makes it active again.
     */
    fun handleBack() {
        if (backCondition() && isLoading()) {
            onClose()
        } else {
            active = true
        }
    }

    fun setLoading(value: Boolean) {
        loading.value = value
    }
}
