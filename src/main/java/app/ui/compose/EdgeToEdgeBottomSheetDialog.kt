/*
 * Bottom sheet dialog that draws behind the system bars: once attached, it stops the window from
 * fitting system windows and asks for light status-bar icons. It also clears fitsSystemWindows on
 * the view passed to setContentView and on that view's ancestors.
 */
package app.ui.compose

import android.content.Context
import android.view.View
import androidx.core.view.WindowCompat
import app.util.setStatusBarLightIcons
import com.google.android.material.bottomsheet.BottomSheetDialog

class EdgeToEdgeBottomSheetDialog(context: Context) : BottomSheetDialog(context) {

    private var contentView: View? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        window?.let {
            WindowCompat.setDecorFitsSystemWindows(it, false)
            it.setStatusBarLightIcons(light = true)
        }
        // Null if setContentView has not run before attach, in which case no view is changed.
        contentView?.disableFitsSystemWindows()
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        this.contentView = view
    }

    // Turns off fitsSystemWindows on this view and its ancestors up to the decor view
    private tailrec fun View.disableFitsSystemWindows() {
        if (this == window?.decorView) return
        fitsSystemWindows = false
        (parent as? View)?.disableFitsSystemWindows()
    }
}
