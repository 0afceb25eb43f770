/*
 * Detaches a view from its parent, and does nothing if the parent is not a ViewGroup.
 */
package app.util

import android.view.View
import android.view.ViewGroup

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
