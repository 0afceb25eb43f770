package app.util

import android.content.res.Resources
import android.os.Build

/** Checks of the Android version and the kind of device that the app runs on. */
object DeviceUtils {
    fun isQOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAtLeastS(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** From Tiramisu on, posting notifications needs the runtime permission. */
    fun isAtLeastTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun supportsLightStatusBar(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun supportsLightNavigationBar(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun supportsNavigationBarContrastEnforcement(): Boolean = isQOrLater()

    fun supportsWindowInsetsController(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun isTablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600
}
