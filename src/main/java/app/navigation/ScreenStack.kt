package app.navigation

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.view.OneShotPreDrawListener
import app.screens.Screen
import app.screens.ScreenNavigator
import app.screens.ScreenTransition
import app.screens.ScreenView
import app.screens.TransitionDirection
import java.util.ArrayDeque
import transition.ScreenRouter
import transition.SlideHorizontalTransition

/**
 * A Screen that contains and manages a stack of child Screens.
 */
open class ScreenStack : Screen() {
    private var pendingTransition: ScreenRouter? = null
    // When true, the overridden transition is used for this navigation only, not stored on the screen.
    private var pendingOverrideAnimated: Boolean = false
    private var currentView: View? = null
    private var activeTransition: ScreenTransition? = null
    /**
     * createContainer reads context, so the first access throws until the stack is attached.
     */
    private val container by lazy { createContainer() }
    private val screenStack = ArrayDeque<Screen>()
    private class TransitionRunner(
        private val from: Screen?,
        private val stack: ScreenStack,
        private val action: () -> List<Screen>,
        private val direction: TransitionDirection,
        private val router: ScreenRouter?,
        private val overrideAnimated: Boolean,
    ) : ScreenTransition() {
        // Cancelling also removes the state listener, so a deferred navigation can no longer fire
        // after a newer one has started.
        override fun cancel() {
            super.cancel()
            from?.setStateListener(null)
        }

        // With no outgoing screen, or one already at state 5 or beyond, the action runs
        // synchronously. Otherwise the listener runs it when state 5 is reported. It drops the
        // navigation, without running the action, if a state above 5 is reported first.
        fun start() {
            val currentFrom = from
            // Navigation waits until the outgoing screen has reached state 5.
            if (currentFrom == null || currentFrom.state >= 5) {
                runNavigation(action, stack,from, direction, router,overrideAnimated)
                stack.activeTransition = null
            } else {
                currentFrom.setStateListener { state ->
                    if (state == 5) {
                        runNavigation(action, stack,currentFrom, direction, router,overrideAnimated)
                        currentFrom.setStateListener(null)
                        stack.activeTransition = null
                    } else if (state > 5) {
                        currentFrom.setStateListener(null)
                        stack.container.interceptTouchEvents = false
                        stack.activeTransition = null
                    }
                }
            }
        }
    }


    private fun createContainer(): InterceptContainer = InterceptContainer(context)

    /**
     * The default transition used when no override or stored transition applies.
     * It is a horizontal slide transition.
     */
    private val defaultTransition: ScreenRouter = SlideHorizontalTransition()

    protected open fun onBeforeNavigate() {
    }

    val screenStack2: ArrayDeque<Screen> get() = screenStack

    /**
     * Create the view that will host screens.
     */
    override fun createView(): ScreenView {
        return container
    }

    private fun hasCurrentView(): Boolean {
        return currentView != null
    }

    private fun getCurrentView(): View? = currentView

    private fun setCurrentView(view: View?) {
        currentView = view
    }

    private fun getActiveTransition(): ScreenTransition? = activeTransition

    private fun setActiveTransition(transition: ScreenTransition?) {
        activeTransition = transition
    }


    /**
     * The animator is found through the tag that animateTransition stores on the outgoing view.
     * Clearing currentView ends the running state that onBackPressed checks.
     */
    private fun cancelCurrentAnimation() {
        if (hasCurrentView()) {
            val view = getCurrentView()
            val animator = view!!.tag as? Animator
            animator?.cancel()
            setCurrentView(null)
        }
    }

    /**
     * A view with zero width or height has not been laid out yet. The action is deferred to the
     * next pre-draw pass and runs once, so the animator sees measured sizes.
     */
    private fun runWhenLaidOut(view: View, action: () -> Unit) {
        if (view.width > 0 && view.height > 0) {
            action()
        } else {
            OneShotPreDrawListener.add(view) {
                action()
            }
        }
    }

    /* Pops the top screen, or asks the parent stack to pop when this one is at root. */
    open fun pop() {

        // At root the pop is handed to the parent container, if any, so this stack keeps its root
        // screen.
        if (isAtRoot()) {
            parentContainer?.pop()
        } else {
            startTransition(TransitionDirection.BACKWARD) {
                popTop(this)
            }
        }
    }

    fun popThroughType(beforeScreen: Class<out Screen>) {
        if (isAtRoot()) return
        startTransition(TransitionDirection.BACKWARD) {
            popThrough(this, beforeScreen)
        }
    }

    // Pops until a screen of the given type is at the top of the stack.
    fun popUntilType(toScreen: Class<out Screen>) {
        if (isAtRoot() || toScreen.isInstance(getTopScreen())) return
        startTransition(TransitionDirection.BACKWARD) {
            popUntil(this, toScreen)
        }
    }

    /**
     * Pops all screens except the root from the stack, navigating the user to the root of the stack.
     * No-op if the stack is already at root.
     */
    fun popToRoot() {
        if (isAtRoot()) return

        startTransition(TransitionDirection.BACKWARD) {
            collectPoppedScreens(this)
        }
    }

    /**
     * Pushes a new screen onto the stack, navigating the user to that screen.
     * @param screen The screen to push onto the stack
     */
    fun push(screen: Screen) {

        startTransition(TransitionDirection.FORWARD) {
            pushScreen(this, screen)
        }
    }

    fun pushAll(screens: List<Screen>) {

        startTransition(TransitionDirection.FORWARD) {
            pushScreens(screens, this)
        }
    }

    /**
     * Navigates the user to a new root screen.
     * All subsequent screens will be pushed onto the stack above this screen.
     * @param screen The new root screen
     * @param direction Optional direction for the animation; defaults to FORWARD
     */
    fun navigateToNewRoot(
        screen: Screen,
        direction: TransitionDirection = TransitionDirection.FORWARD
    ) {
        startTransition(direction) {
            replaceStack(this, screen)
        }
    }

    fun navigateToNewRoots(
        screens: List<Screen>,
        direction: TransitionDirection = TransitionDirection.FORWARD
    ) {
        startTransition(direction) {
            replaceStackWithAll(this, screens)
        }
    }

    /**
     * Overrides the transition router used for the next navigation operation.
     * @param overridingTransition The transition to use for the next operation
     * @param animated Controls persistence:
     * - `false` – The overridden transition is also stored on the screen being shown and is
     *   reused when navigating back from it.
     * - `true` – The overridden transition is applied only to the next navigation; the screen
     *   being shown stores the default transition instead.
     */
    fun overrideTransition(overridingTransition: ScreenRouter, animated: Boolean = false): ScreenStack {
        pendingTransition = overridingTransition
        pendingOverrideAnimated = animated
        return this
    }

    /**
     * The running animator and any deferred runner are cancelled before the new runner is built,
     * so at most one navigation is pending. Touches stay blocked from here until finishTransition
     * clears the flag.
     */
    private fun startTransition(direction: TransitionDirection, action: () -> List<Screen>) {
        cancelCurrentAnimation()
        getActiveTransition()?.cancel()
        setActiveTransition(null)
        container.interceptTouchEvents = true

        // Captured before the action mutates the stack, so this is the screen being navigated away
        // from.
        val from = getTopScreen()
        val transitionToUse = pendingTransition

        // The pending override is read and reset here, so it applies to exactly one navigation.
        // Later calls without overrideTransition fall back to the normal selection.
        val overrideAnimated = pendingOverrideAnimated
        pendingTransition = null
        pendingOverrideAnimated = false

        val transition = TransitionRunner(from, this, action, direction, transitionToUse, overrideAnimated)

        transition.start()
        setActiveTransition(transition)
    }



    /**
     * Attaches a screen to this stack's container: on top for FORWARD, at the bottom otherwise.
     * @param screen The screen to attach
     * @param direction The direction preference for attachment
     */
    fun attachScreen(
        screen: Screen,
        direction: TransitionDirection
    ) {
        screen.setParent(this)
        ScreenNavigator.attachScreen(screen, activity)

        // The view is added only when this container does not already hold it, so reattaching the
        // current top screen (as installInsetsListener does) does not add it twice.
        if (container.indexOfChild(screen.view) == -1) {
            // FORWARD adds the incoming view above existing children. Any other direction inserts
            // it at index 0, beneath the outgoing view.
            val index = if (direction == TransitionDirection.FORWARD) {
                container.childCount
            } else {
                0
            }
            container.addView(screen.view, index)
        }
        ScreenNavigator.prepareScreen(screen)
    }

    /**
     * Replaces the current top screen with a new screen.
     * @param newScreen The new screen to replace the current one
     * @param direction Optional direction for the animation; defaults to FORWARD
     */
    fun replaceCurrentScreen(newScreen: Screen, direction: TransitionDirection = TransitionDirection.FORWARD) {

        startTransition(direction) {
            replaceTop(this, newScreen)
        }
    }

    /**
     * Replaces the current top screen with multiple new screens.
     * @param screens The list of new screens to push
     * @param direction Optional direction for the animation; defaults to FORWARD
     */
    fun replaceCurrentScreen(screens: List<Screen>, direction: TransitionDirection = TransitionDirection.FORWARD) {

        startTransition(direction) {
            replaceTopWithAll(this, screens)
        }
    }

    /**
     * Reattaches the current top screen. attachScreen skips adding its view if the container
     * already has it.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        getTopScreen()?.let { attachScreen(it, TransitionDirection.FORWARD) }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        getTopScreen()?.let { ScreenNavigator.startScreen(it) }
    }

    override fun dispatchStart() {
        getTopScreen()?.dispatchStart()
    }

    override fun dispatchResume() {
        getTopScreen()?.dispatchResume()
    }

    override fun dispatchPause() {
        getTopScreen()?.dispatchPause()
    }

    override fun dispatchStop() {
        getTopScreen()?.dispatchStop()
    }

    /**
     * Sets the root screens for this ScreenStack.
     * @param rootScreens Screens to include as roots in the stack.
     */
    fun setRootScreens(rootScreens: List<Screen>) {
        // Pushed in list order, so the last element becomes the top. Screens already on the stack
        // stay beneath them.
        rootScreens.forEach { screenStack.push(it) }
    }

    fun setRootScreensVararg(vararg rootScreens: Screen) {
        setRootScreens(rootScreens.toList())
    }

    /**
     * Checks if the stack is at the root.
     * @return true if at root (stack size <= 1)
     */
    fun isAtRoot(): Boolean {
        // Also true for an empty stack, so the pop operations do nothing there.
        return screenStack.size <= 1
    }

    /**
     * Returns the current top screen, if any.
     * @return The top screen or null if stack is empty
     */
    fun getTopScreen(): Screen? {
        // ArrayDeque.peek returns null instead of throwing when the stack is empty.
        return screenStack.peek()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        getTopScreen()?.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        getTopScreen()?.let { ScreenNavigator.resumeScreen(it) }
    }

    override fun onPause() {
        super.onPause()
        getTopScreen()?.let { ScreenNavigator.pauseScreen(it) }
    }

    override fun onStop() {
        super.onStop()
        getTopScreen()?.let { ScreenNavigator.stopScreen(it) }
    }

    /**
     * The running animation is cancelled first, then screens are destroyed top first.
     */
    override fun onDestroy() {
        cancelCurrentAnimation()
        while (screenStack.isNotEmpty()) {
            val screen = screenStack.pop()
            ScreenNavigator.destroyScreen(screen)
        }
    }

    override fun onDetach() {
        getTopScreen()?.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        getTopScreen()?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        getTopScreen()?.onLowMemory()
    }

    /**
     * While an animation is running, the back press is consumed and ignored.
     */
    override fun onBackPressed(): Boolean {
        if (hasCurrentView()) {
            return true
        }

        // First, check if the top screen consumes the event
        getTopScreen()?.let {
            if (it.onBackPressed()) {
                return true
            }
        }
        // Otherwise, if not at root, pop
        return if (!isAtRoot()) {
            pop()
            true
        } else {
            false
        }
    }

    override fun applyWindowInsets(insets: WindowInsets): WindowInsets {
        // First, let top screen process it if needed
        var processedInsets = insets
        // A null result from the top screen keeps the incoming insets.
        getTopScreen()?.applyWindowInsets(processedInsets)?.let { processedInsets = it }
        // Then handle with base implementation
        windowInsets = processedInsets
        return windowInsets!!
    }

    /**
     * Forward activity result to top screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        getTopScreen()?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Forward permissions result to top screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        getTopScreen()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private companion object {
        private fun runNavigation(
            action: () -> List<Screen>,
            stack: ScreenStack,
            from: Screen?,
            direction: TransitionDirection,
            router: ScreenRouter?,
            overrideAnimated: Boolean,
        ) {
            performNavigation(action, stack, from, direction, router, overrideAnimated)
        }

        private fun performNavigation(
            action: () -> List<Screen>,
            stack: ScreenStack,
            from: Screen?,
            direction: TransitionDirection,
            router: ScreenRouter?,
            overrideAnimated: Boolean,
        ) {
            // The action mutates the stack and returns the screens it removed. Those screens are
            // destroyed only when the transition finishes, so the outgoing view can still be
            // animated.
            val removed = action()
            stack.onBeforeNavigate()
            from?.let { ScreenNavigator.pauseScreen(it) }
            // The action must leave at least one screen on the stack. An empty result, such as
            // replaceStackWithAll with an empty list, makes this throw.
            val to = stack.getTopScreen()!!
            stack.attachScreen(to, direction)
            ScreenNavigator.startScreen(to)
            applyTransition(stack, from, to, router, direction, overrideAnimated) {
                destroyScreens(removed)
            }
        }

        private fun pushScreen(stack: ScreenStack, screen: Screen): List<Screen> {
            stack.screenStack2.push(screen)
            return emptyList()
        }

        /**
         * Pushed in list order, so the last element becomes the top screen.
         */
        private fun pushScreens(screens: List<Screen>, stack: ScreenStack): List<Screen> {
            screens.forEach { stack.screenStack2.push(it) }
            return emptyList()
        }

        /**
         * Removes every screen, including the old root, and returns them top first for
         * destruction.
         */
        private fun replaceStack(stack: ScreenStack, screen: Screen): List<Screen> {
            val removed = ArrayList<Screen>(stack.screenStack2.size)
            while (stack.screenStack2.isNotEmpty()) {
                removed.add(stack.screenStack2.pop())
            }
            stack.screenStack2.push(screen)
            return removed
        }

        private fun replaceStackWithAll(stack: ScreenStack, screens: List<Screen>): List<Screen> {
            val removed = ArrayList<Screen>(stack.screenStack2.size)
            while (stack.screenStack2.isNotEmpty()) {
                removed.add(stack.screenStack2.pop())
            }
            screens.forEach { stack.screenStack2.push(it) }
            return removed
        }

        /**
         * On an empty stack nothing is removed, and the screen becomes the only entry.
         */
        private fun replaceTop(stack: ScreenStack, screen: Screen): List<Screen> {
            val removed = ArrayList<Screen>(1)
            if (stack.screenStack2.isNotEmpty()) {
                removed.add(stack.screenStack2.pop())
            }
            stack.screenStack2.push(screen)
            return removed
        }

        /**
         * Like replaceTop, but the screens are pushed in list order, so the last one ends on top.
         */
        private fun replaceTopWithAll(stack: ScreenStack, screens: List<Screen>): List<Screen> {
            val removed = ArrayList<Screen>(1)
            if (stack.screenStack2.isNotEmpty()) {
                removed.add(stack.screenStack2.pop())
            }
            screens.forEach { stack.screenStack2.push(it) }
            return removed
        }

        private fun popTop(stack: ScreenStack): List<Screen> {
            return listOf(stack.screenStack2.pop())
        }

        /**
         * Pops up to and including the first screen of the given type, searching from the top. The
         * root is never popped, and with no match everything above the root is removed. Example:
         * bottom-to-top [A, B, C, D] with type B pops D, C, B and leaves A.
         */
        private fun popThrough(stack: ScreenStack, beforeScreen: Class<out Screen>): List<Screen> {
            val removed = ArrayList<Screen>()
            var done = false
            while (!done && stack.screenStack2.size > 1) {
                val current = stack.screenStack2.pop()
                removed.add(current)
                done = beforeScreen.isInstance(current)
            }
            return removed
        }

        /**
         * Everything but the bottom screen is removed, and the returned list is ordered top first.
         */
        private fun collectPoppedScreens(stack: ScreenStack): List<Screen> {
            val removed = ArrayList<Screen>(stack.screenStack2.size - 1)
            while (stack.screenStack2.size > 1) {
                removed.add(stack.screenStack2.pop())
            }
            return removed
        }

        /**
         * Pops until the top screen is of the given type, leaving that screen on top.
         * screenStack2.first is the top because push adds at the head. With no match, everything
         * above the root is removed. Example: [A, B, C, D] with type B pops D, C and leaves B.
         */
        private fun popUntil(stack: ScreenStack, toScreen: Class<out Screen>): List<Screen> {
            val removed = ArrayList<Screen>()
            var found = false
            while (!found && stack.screenStack2.size > 1) {
                found = toScreen.isInstance(stack.screenStack2.first)
                if (!found) {
                    removed.add(stack.screenStack2.pop())
                }
            }
            return removed
        }

        private fun destroyScreens(screens: List<Screen>) {
            screens.forEach { ScreenNavigator.destroyScreen(it) }
        }

        private fun applyTransition(
            stack: ScreenStack,
            from: Screen?,
            to: Screen,
            router: ScreenRouter?,
            direction: TransitionDirection,
            overrideAnimated: Boolean,
            onFinish: () -> Unit,
        ) {
            // With no outgoing screen nothing is animated. The new screen is resumed and the
            // removed screens are destroyed immediately.
            if (from == null) {
                finishTransition(stack, from, to, onFinish)
                return
            }

            val fromView = from.view
            val toView = to.view
            // Marks an animation as running, so onBackPressed consumes back presses until this is
            // cleared.
            stack.setCurrentView(fromView)

            // Determine which transition to use:
            // 1. If router is provided (override), use it.
            // 2. For BACKWARD direction, prefer the screen's own stored router (the router it was shown with).
            // 3. Fallback to defaultTransition.
            val transition = router ?: if (direction == TransitionDirection.BACKWARD) {
                from.getRouter() ?: stack.defaultTransition
            } else {
                stack.defaultTransition
            }

            // For forward navigation, persist the chosen transition on the screen being
            // shown (`to`) so that when this same screen is later the `from` of a
            // BACKWARD navigation, we reuse the exact router it was shown with.
            if (direction == TransitionDirection.FORWARD) {
                // For example, a screen pushed with override router R and animated = false stores
                // R, so a later pop of it with no override animates with R. With animated = true
                // it stores defaultTransition instead.
                val routerToPersist = if (router != null && overrideAnimated) {
                    // One-off override used for this navigation only: do not store it
                    // on the screen; keep the normal default router.
                    stack.defaultTransition
                } else {
                    // Persist whatever was actually used: the override or the default/stored router.
                    transition
                }
                to.setRouter(routerToPersist)
            }
            stack.runWhenLaidOut(to.view) {
                animateTransition(fromView,transition,toView,direction,stack,from,to,onFinish)
            }
        }

        private fun animateTransition(
            fromView: ScreenView,
            transition: ScreenRouter,
            toView: ScreenView,
            direction: TransitionDirection,
            stack: ScreenStack,
            from: Screen,
            to: Screen,
            onFinish: () -> Unit
        ) {
            val animator = transition.createAnimator(
                from = fromView,
                to = toView,
                direction = direction,
                callback = object : ScreenRouter.AnimationCallback {
                    override fun onFinished() {
                        detachView(stack, fromView)
                        // Cleared only if no newer navigation has replaced currentView since this
                        // animation started.
                        if (fromView === getCurrentView(stack)) {
                            setCurrentView(stack, null)
                        }
                        finishTransition(stack, from, to, onFinish)
                    }
                }
            )
            // Stored so cancelCurrentAnimation can find and cancel this animator.
            fromView.tag = animator
        }

        /**
         * Touches are re-enabled and the outgoing screen is stopped before the incoming one
         * resumes. The removed screens are destroyed last.
         */
        private fun finishTransition(stack: ScreenStack,from: Screen?, to: Screen, onFinish: () -> Unit) {
            stack.container.interceptTouchEvents = false
            from?.let { ScreenNavigator.stopScreen(it) }
            ScreenNavigator.resumeScreen(to)
            onFinish()
        }

        private fun detachView(stack: ScreenStack,view: View) {
            view.removeFromParent()
        }

        private fun android.view.View.removeFromParent() {
            (parent as? ViewGroup)?.removeView(this)
        }

        private fun getCurrentView(stack: ScreenStack): View? {
            return stack.getCurrentView()
        }

        private fun setCurrentView(stack: ScreenStack, view: View?) {
            stack.setCurrentView(view)
        }

    }
}
