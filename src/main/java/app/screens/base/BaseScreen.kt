package app.screens.base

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
}
