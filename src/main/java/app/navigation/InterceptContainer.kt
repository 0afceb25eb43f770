/*
 * A ScreenView whose interceptTouchEvents flag, while true, keeps touch events from reaching its
 * children; it starts false.
 */
package app.navigation

import android.content.Context
import android.view.MotionEvent
import app.screens.ScreenView

class InterceptContainer(context: Context) : ScreenView(context) {
    var interceptTouchEvents: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return interceptTouchEvents
    }
}
