/*
 * A Screen is a lifecycle-aware piece of UI hosted in an activity: attach stores the activity and
 * builds the view, and each change to the numeric state updates a LifecycleRegistry and notifies
 * an optional listener. Parent links chain screens together, so containers can be found and window
 * insets can flow from a root screen down to its children.
 */
package app.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import app.navigation.ScreenStack
import transition.ScreenRouter

abstract class Screen : LifecycleOwner {
    private val lifecycleRegistry by lazy { LifecycleRegistry(this) }
    lateinit var activity: AppCompatActivity
    private var parent: Screen? = null
    private lateinit var createdView: ScreenView
    open val view: ScreenView get() = createdView
    private var stateListener: ((Int) -> Unit)? = null
    var windowInsets: WindowInsets? = null

    private var router: ScreenRouter? = null

    /**
     * 1 new, 2 created, 3 prepared, 4 started, 5 resumed, 6 paused, 7 stopped, 8 destroyed.
     */
    var state: Int = 1
        set(value) {
            field = value
            // The field is written first so applyLifecycleState reads the new value; every
            // assignment reapplies it, even when the number is unchanged.
            applyLifecycleState()
        }

    fun setParent(value: Screen?) {
        this.parent = value
    }

    fun setStateListener(value: ((Int) -> Unit)?) {
        this.stateListener = value
    }

    fun setRouter(value: ScreenRouter?) {
        this.router = value
    }

    fun getRouter(): ScreenRouter? = router

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroy() {}

    /** Hooks without arguments: onCreate runs after installInsetsListener, onStart and onShow after restoreInsets. */
    open fun onCreate() {}
    open fun onStart() {}
    open fun onShow() {}

    open fun onDetach() {}

    open fun onSaveInstanceState(outState: Bundle) {}

    open fun onLowMemory() {}

    /**
     * Returns true if this screen consumed the event.
     */
    open fun onBackPressed(): Boolean = false

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    /**
     * Installs the window insets listener on the view when this screen has no parent.
     */
    open fun installInsetsListener() {
        // Only a root screen listens for insets; child screens get them later through
        // restoreInsets.
        if (parent == null) {
            view.setOnApplyWindowInsetsListener { _, insets -> applyWindowInsets(insets) }
        }
    }

    /**
     * Reapplies the parent's last window insets, if there are any.
     */
    open fun restoreInsets() {
        // Reads only the direct parent, so a parent that has not yet passed through
        // applyWindowInsets leaves the child without insets.
        val insets = parent?.windowInsets
        if (insets != null) {
            applyWindowInsets(insets)
        }
    }

    /**
     * Subclasses override this to build their view.
     */
    abstract fun createView(): ScreenView

    // Applies lifecycle state
    private fun applyLifecycleState() {
        // States 1 and 3 have no branch, so the registry keeps its previous state; paused (6)
        // drops back to STARTED and stopped (7) to CREATED.
        when (state) {
            2 -> lifecycleRegistry.currentState = Lifecycle.State.CREATED
            4 -> lifecycleRegistry.currentState = Lifecycle.State.STARTED
            5 -> lifecycleRegistry.currentState = Lifecycle.State.RESUMED
            6 -> lifecycleRegistry.currentState = Lifecycle.State.STARTED
            7 -> {
                lifecycleRegistry.currentState = Lifecycle.State.CREATED
            }
            8 -> lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }
        // The listener hears every value, including the ones that leave the registry unchanged.
        stateListener?.invoke(state)
    }
    
    /**
     * Keeps walking after a match, so it returns the outermost ScreenStack: for this, then stack
     * A, then stack B, the result is B. The result is null if no screen in the chain is a
     * ScreenStack.
     */
    fun findContainer(): ScreenStack? {
        var current: Screen? = this
        var container: ScreenStack? = null
        while (current != null) {
            if (current is ScreenStack) {
                container = current
            }
            current = current.parent
        }
        return container
    }

    val context: Context
        get() = activity

    @JvmName("contextOf") fun getContext(): Context = context

    /**
     * Unlike findContainer, this checks only the direct parent.
     */
    val parentContainer: ScreenStack?
        get() = parent as? ScreenStack

    open fun applyWindowInsets(insets: WindowInsets): WindowInsets {
        // Stored so child screens can reapply it in restoreInsets; an override that skips super
        // leaves children without insets.
        windowInsets = insets
        return insets
    }

    /**
     * These methods set the registry directly and leave state untouched, so the listener is not
     * called.
     */
    open fun dispatchStart() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    open fun dispatchResume() {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    open fun dispatchPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    open fun dispatchStop() {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Attaches this screen to the given activity and creates its view.
     */
    fun attach(activity: AppCompatActivity) {
        // Must be set before createView, because context reads it. Calling it before attach
        // throws UninitializedPropertyAccessException.
        this.activity = activity
        createdView = createView()
        // Makes this screen the LifecycleOwner that views inside the tree observe.
        view.setViewTreeLifecycleOwner(this)
    }

    override fun toString(): String = javaClass.simpleName
}

val Screen.screenStack: ScreenStack? get() = parentContainer
