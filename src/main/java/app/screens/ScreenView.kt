/*
 * Base FrameLayout that each screen's createView returns as its root.
 */
package app.screens

import android.content.Context
import android.widget.FrameLayout

abstract class ScreenView(context: Context) : FrameLayout(context)
