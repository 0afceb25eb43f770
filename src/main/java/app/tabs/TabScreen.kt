package app.tabs

import app.navigation.ScreenStack
import app.screens.Screen
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * A [ScreenStack] that hosts a single tab inside a [BottomBarScreen].
 */
class TabScreen(private val parentScreen: Screen) : ScreenStack() {

    init { setParent(parentScreen) }

    /**
     * Updates [BottomBarScreen.isVisible] from the first [DeferredActionScreen] in this
     * stack that declares a visibility. The bar is shown when none does.
     */
    private fun updateBarVisibility() {
        // Walks the stack in iteration order. Screens whose visibility is neither VISIBLE nor GONE
        // are skipped, so a later screen can still decide.
        for (screen in screenStack2) {
            if (screen is DeferredActionScreen) {
                if (screen.visibility == DeferredActionScreen.Visibility.VISIBLE) {
                    BottomBarScreen.isVisible = true
                    return
                }
                if (screen.visibility == DeferredActionScreen.Visibility.GONE) {
                    BottomBarScreen.isVisible = false
                    return
                }
            }
        }
        // Reached when the stack is empty or no screen declares a visibility.
        BottomBarScreen.isVisible = true
    }

    override fun restoreInsets() {
        super.restoreInsets()
        updateBarVisibility()
    }

    override fun onBeforeNavigate() {
        super.onBeforeNavigate()
        // Recomputes the bar before navigating, because the top screen may change.
        updateBarVisibility()
    }

    override fun pop() {
        // If this tab is already at its root screen, hand the back navigation
        // to the stack that holds the tabbed screen.
        if (isAtRoot()) {
            // If there is no parent stack, back at the root does nothing.
            parentScreen.parentContainer?.pop()
            return
        }
        super.pop()
    }
}
