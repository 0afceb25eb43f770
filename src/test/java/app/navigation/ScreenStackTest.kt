/*
 * Drives the navigator's stack operations directly and checks the top screen by identity and the
 * stack by its size. Each test begins with only the root screen on the stack. After a direct
 * navigator call, kit.settle runs before the assertions.
 */
package app.navigation

import app.help.HelpScreen
import app.screens.Screen
import nl.fentevex.base.screens.textpage.TextPageScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The app's own screen stack: push, pop, replace and back at the root. */
class ScreenStackTest : AppTest() {
    private val stack get() = activity.navigator
    private fun depth() = stack.screenStack2.size

    @Test
    fun pushPopAndReplaceKeepTheStackInOrder() {
        start()
        val root = stack.getTopScreen()!!
        val help = HelpScreen()
        open(help)
        assertSame(help, stack.getTopScreen())
        assertEquals(2, depth())
        val page = TextPageScreen("privacyStatement")
        // Replacing swaps the top screen, so depth stays 2 and back then returns to the root
        // rather than to the help screen.
        stack.replaceCurrentScreen(page)
        kit.settle()
        assertSame(page, stack.getTopScreen())
        assertEquals(2, depth())
        kit.back()
        assertSame(root, stack.getTopScreen())
    }

    @Test
    fun backAtTheRootIsLeftToTheSystem() {
        start()
        assertTrue(stack.isAtRoot())
        var handled = true
        // onBackPressed runs on the UI thread; a false result means the stack declined, so back is
        // left to the system.
        activity.runOnUiThread { handled = stack.onBackPressed() }
        assertFalse(handled)
        assertEquals(1, depth())
    }

    @Test
    fun popToRootDropsEveryScreenAboveIt() {
        start()
        val root: Screen = stack.getTopScreen()!!
        open(HelpScreen())
        open(TextPageScreen("privacyStatement"))
        stack.popToRoot()
        kit.settle()
        assertSame(root, stack.getTopScreen())
    }

    @Test
    fun popUntilTheTopScreensOwnTypeKeepsItShown() {
        start()
        val help = HelpScreen()
        open(help)
        // Popping to the type already on top removes nothing, and the last assertion checks that
        // its view stays attached.
        stack.popUntilType(HelpScreen::class.java)
        kit.settle()
        assertSame(help, stack.getTopScreen())
        assertEquals(2, depth())
        assertTrue("the help screen's view was taken off the screen", help.view.isAttachedToWindow)
    }
}
