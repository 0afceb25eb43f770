/*
 * Builds the splash screen's view tree in code: a full-size FrameLayout holds a centred logo and,
 * stacked over it, a vertical LinearLayout whose bottom child frame centres an indeterminate
 * progress spinner. The init block builds all of this once, at construction. setAndroid12Splash
 * can later swap the logo and themed background for a view supplied by the system splash screen
 * while keeping the spinner on top.
 */
package app.push

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.main.Icons
import app.util.getColor
import androidx.compose.ui.graphics.toArgb
import app.core.AppConfig
import app.util.removeFromParent
import nl.fentevex.base.screens.base.BaseScreenContainer
import com.google.android.material.progressindicator.CircularProgressIndicator

class SplashLayout(context: Context) : BaseScreenContainer(context) {

    private val rootLayout = FrameLayout(context)
    private val logoView = ImageView(context)
    private val progressContainer = LinearLayout(context)
    private val progressIndicator = CircularProgressIndicator(context)

    init {
        rootLayout.apply {
            setBackgroundColor(AppConfig.appTheme.colors.splashBackground.toArgb())

            layoutParams = ViewGroup.MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)

            setupView(this)
        }

        // create logo view
        logoView.apply {
            setImageResource(Icons.splashLogo)

            rootLayout.addView(
                this,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER),
            )
        }

        // create overlays container
        progressContainer.apply {
            orientation = LinearLayout.VERTICAL
            // Bottom gravity with a weightSum of 1 lets the single child, weighted 0.5, take
            // exactly the lower half instead of stretching over the whole container.
            gravity = Gravity.BOTTOM
            weightSum = 1F

            rootLayout.addView(
                this,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
            )
        }


        // create progress frame filling the lower half
        val progressLayoutParams = FrameLayout(context).apply {
            // Height 0 with weight 0.5 makes the height come from the weight: in a 1000 px tall
            // container this frame gets 500 px at the bottom, so the spinner centred in it sits
            // about 750 px from the top.
            progressContainer.addView(
                this,
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    0,
                    0.5F,
                ),
            )
        }

        // create progress spinner
        progressIndicator.apply {
            isIndeterminate = true
            setIndicatorColor(AppConfig.appTheme.colors.splashProgress.toArgb())

            progressLayoutParams.addView(
                this,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER),
            )
            show()
        }
    }

    fun setAndroid12Splash(splashView: View) {
        // A view that still has a parent cannot be added to another ViewGroup, so it is detached
        // first.
        splashView.removeFromParent()
        rootLayout.background = null

        // remove logo view
        logoView.removeFromParent()

        // add splash screen view
        splashView.layoutParams = ViewGroup.MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Added last, the splash view would draw over the spinner, which is why the progress
        // container is brought to the front straight after.
        rootLayout.addView(splashView)

        // bring progress container to front
        progressContainer.bringToFront()
    }
}
