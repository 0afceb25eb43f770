package app.tabs

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.navigation.ScreenStack
import app.screens.ScreenNavigator
import app.util.removeFromParent
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Base class of tabbed screen.
 * Subclasses define their tabs through [tabs].
 */
abstract class BottomBarScreen : DeferredActionScreen() {

    /**
     * This state lives in the companion, so every BottomBarScreen shares one flag. The last
     * TabScreen that updates it decides what is shown.
     */
    companion object {
        /**
         * Compose-observable state for bottom bar visibility, set by [TabScreen].
         */
        var isVisible: Boolean by mutableStateOf(true)
    }

    /** A reference to current selected screen */
    protected var selectedScreen: ScreenStack? = null
        private set

    // --------- Bottom Bar --------------

    /** The tab bar, created lazily. */
    private val bottomBar : BaseTabBarScreenView by lazy { BaseTabBarScreenView(context, this) }

    private var screens : List<ScreenStack> = emptyList()

    /**
     * Returns the tab definitions.
     */
    abstract val tabs : List<BaseTabBarTab>

    /**
     * Subclass may override this to change the first selected tab.
     */
    protected open fun selectFirst() {
        // Throws NoSuchElementException when tabs is empty.
        showScreen(screens.first())
    }

    /** Switches to the tab at [index]. No-op if [index] is out of range. */
    fun selectTab(index: Int) {
        screens.getOrNull(index)?.also { showScreen(it) }
    }

    /** Switches to the tab identified by [id]. No-op if no such tab exists. */
    fun selectTabById(id: String) {
        // indexOfFirst gives -1 when no id matches, and getOrNull in selectTab turns that into a
        // no-op.
        val index = tabs.indexOfFirst { it.id == id }
        selectTab(index)
    }

    // --------- End of bottom bar -----------

    private fun selectScreenAt(index: Int) {
        // Unlike selectTab, this throws when the index is out of range.
        showScreen(screens[index])
    }

    /**
     * @param screen Screen to show.
     */
    private fun showScreen(screen: ScreenStack) {
        if (selectedScreen == screen) {
            // Same screen, re-press is to clear the stack
            screen.popToRoot()
        } else {
            // New screen being selected: pause, detach and stop the old one.
            val oldScreen = selectedScreen
            val nav = ScreenNavigator
            selectedScreen = screen
            // The bar highlight uses the position of screen in screens, which matches the tab
            // order.
            bottomBar.selectedBottomBarItem = screens.indexOf(screen)
            // The old tab is null on the first selection. Otherwise it is paused, its view
            // detached and then stopped before the new tab's view is attached.
            if (oldScreen != null) {
                nav.pauseScreen(oldScreen)
                oldScreen.view.removeFromParent()
                nav.stopScreen(oldScreen)
            }
            nav.attachScreen(screen, activity)
            bottomBar.navigatorContainer.addView(screen.view)
            nav.prepareScreen(screen)
            // Only resume the new screen when this screen is already past that lifecycle point.
            if (state > 3) nav.resumeScreen(screen)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedScreen?.onCreate(savedInstanceState)
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Create one child tab stack per tab definition.
        this.screens = tabs.map { tab ->
            TabScreen(this).also { stack ->
                stack.setRootScreensVararg(tab.createScreen())
            }
        }

        bottomBar.onBottomBarItemClicked = { index -> selectScreenAt(index) }
        // Picks the initial tab only when none is selected yet.
        if (selectedScreen == null) {
            selectFirst()
        }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        val selected = selectedScreen
        if (selected != null) {
            val nav = ScreenNavigator
            nav.startScreen(selected)
        }
    }

    override fun onResume() {
        super.onResume()
        val selected = selectedScreen
        if (selected != null) {
            val nav = ScreenNavigator
            nav.resumeScreen(selected)
        }
    }

    override fun onPause() {
        super.onPause()
        val selected = selectedScreen
        if (selected != null) {
            val nav = ScreenNavigator
            nav.pauseScreen(selected)
        }
    }

    override fun onStop() {
        super.onStop()
        val selected = selectedScreen
        if (selected != null) {
            val nav = ScreenNavigator
            nav.stopScreen(selected)
        }
    }

    override fun createView(): BaseTabBarScreenView {
        return bottomBar
    }

    override fun dispatchStart() {
        super.dispatchStart()
        selectedScreen?.dispatchStart()
    }

    override fun dispatchResume() {
        super.dispatchResume()
        selectedScreen?.dispatchResume()
    }

    override fun dispatchPause() {
        super.dispatchPause()
        selectedScreen?.dispatchPause()
    }

    override fun dispatchStop() {
        super.dispatchStop()
        selectedScreen?.dispatchStop()
    }

    override fun onBackPressed() : Boolean {
        val selected = selectedScreen
        // The selected tab gets back presses first. This screen handles them only when the tab
        // declines or no tab is selected.
        if (selected != null && selected.onBackPressed()) {
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Invoke screen's onActivityResult method
        selectedScreen?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Destroys every tab stack, not just the selected one, because unselected tabs were only
        // stopped when deselected.
        for (child in screens) {
            val nav = ScreenNavigator
            nav.destroyScreen(child)
        }
    }

    override fun onDetach() {
        super.onDetach()
        selectedScreen?.onDetach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        selectedScreen?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
