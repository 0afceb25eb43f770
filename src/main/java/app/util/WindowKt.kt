/*
 * Adjusts system bar appearance on a Window. It uses WindowInsetsController or the deprecated
 * systemUiVisibility flags, depending on DeviceUtils checks. setStatusBarLightIcons toggles the
 * light navigation-bar appearance and then, by default, restyles the bar through
 * setNavigationBarStyle. setLightNavigationBarIcons toggles the light status-bar appearance.
 */
package app.util

import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowInsetsController

@Suppress("DEPRECATION")
fun Window.setNavigationBarStyle(light: Boolean) {
    when {
        // This branch is checked first, so when it holds, no color is set whatever light is; only
        // contrast enforcement is switched on.
        DeviceUtils.supportsNavigationBarContrastEnforcement() -> isNavigationBarContrastEnforced = true

        DeviceUtils.supportsLightNavigationBar() && light -> {
            // Alpha 229 of 255 gives white at about 90% opacity.
            val navigationBarColor = Color.argb(229, 255, 255, 255)
            this.navigationBarColor = navigationBarColor
        }

        else -> {
            // Used when light is false or the light check fails: black at alpha 102 of 255, which
            // is 40% opacity.
            val navigationBarColor = Color.argb(102, 0, 0, 0)
            this.navigationBarColor = navigationBarColor
        }
    }
}

@Suppress("DEPRECATION")
fun Window.setStatusBarLightIcons(light: Boolean, withNavigationBar: Boolean = true) {
    when {
        DeviceUtils.supportsLightNavigationBar() -> {
            when {
                DeviceUtils.supportsWindowInsetsController() -> {
                    val controller = decorView.windowInsetsController
                    // The mask limits the change to the light navigation bar bit and leaves other
                    // appearance flags as they are. A null controller skips the update.
                    controller?.setSystemBarsAppearance(
                        if (light) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    )
                }

                else -> {
                    // OR sets the flag, and AND with its inverse clears only that bit, so the
                    // other visibility flags stay.
                    decorView.systemUiVisibility = if (light) {
                        decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    } else {
                        decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    }
                }
            }
        }

        else -> Unit
    }
    // This sits outside the when, so the bar is restyled even when the light navigation bar check
    // fails.
    if (withNavigationBar) setNavigationBarStyle(light)
}

@Suppress("DEPRECATION")
fun Window.setLightNavigationBarIcons(light: Boolean) {
    when {
        DeviceUtils.supportsLightStatusBar() -> when {
            DeviceUtils.supportsWindowInsetsController() -> {
                val controller = decorView.windowInsetsController
                // Same masking as above, applied to the light status bar bit.
                controller?.setSystemBarsAppearance(
                    if (light) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }

            else -> {
                decorView.systemUiVisibility = if (light) {
                    decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }
        else -> {}
    }
}
