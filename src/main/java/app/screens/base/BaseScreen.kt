package app.screens.base

import android.content.Intent
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * A screen that shows its [tabs] as pages of a [BaseTabbedScreenView].
 */
abstract class BaseScreen : DeferredActionScreen() {

    abstract val screenView: BaseTabbedScreenView

    abstract val tabs: List<BaseScreen2>

    override fun createView(): BaseTabbedScreenView = screenView

    /**
     * Hands each tab its host screen and the stack it navigates in, then shows the tabs.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        tabs.forEach {
            it.parentScreen = this
            it.navigator = parentContainer
            it.onCreate()
        }
        screenView.tabs.addAll(tabs)
    }

    /** Asks every tab to reload its content. */
    fun refresh() {
        tabs.forEach { it.onRefresh() }
    }

    override fun onDestroy() {
        super.onDestroy()
        tabs.forEach { it.onDestroy() }
    }

    override fun onStop() {
        super.onStop()
        tabs.forEach { it.onStop() }
    }

    /** A tab's camera or gallery answer comes back through the host. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        tabs.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
