package app.screens

import androidx.appcompat.app.AppCompatActivity

/**
 * Moves screens between states (1 new, 2 created, 3 prepared, 4 started,
 * 5 resumed, 6 paused, 7 stopped, 8 destroyed) and calls their hooks,
 * skipping transitions that do not apply.
 */
object ScreenNavigator {

    /** Attaches a new screen to the activity. */
    fun attachScreen(screen: Screen, activity: AppCompatActivity) {
        if (screen.state == 1) {
            screen.attach(activity)
            screen.state = 2
        }
    }

    /** Stops the screen if needed, then destroys it. */
    fun destroyScreen(screen: Screen) {
        if (screen.state < 2) return
        // Stopping pauses first, so destroying a resumed screen runs onPause, onStop and then
        // onDestroy.
        if (screen.state < 7) stopScreen(screen)
        if (screen.state < 8) {
            screen.onDestroy()
            screen.state = 8
        }
    }

    /** Installs the insets listener of a created screen. */
    fun prepareScreen(screen: Screen) {
        // Only a created screen (2) is prepared. Any other state is ignored.
        if (screen.state != 2) return
        screen.installInsetsListener()
        screen.onCreate()
        screen.state = 3
    }

    /** Restores insets and marks the screen as started. */
    fun startScreen(screen: Screen) {
        if (screen.state == 1 || screen.state == 8) return
        if (screen.state == 4 || screen.state == 5) return
        screen.restoreInsets()
        screen.onStart()
        screen.onShow()
        screen.state = 4
    }

    /** Starts the screen if needed, then resumes it. */
    fun resumeScreen(screen: Screen) {
        if (screen.state == 1 || screen.state == 8) return
        if (screen.state == 5) return
        // States 2, 3, 6 and 7 pass through startScreen, which restores insets, before onResume. A
        // screen already started (4) resumes directly.
        if (screen.state < 4 || screen.state >= 6) {
            startScreen(screen)
        }
        screen.onResume()
        screen.state = 5
    }

    /** Pauses the screen. */
    fun pauseScreen(screen: Screen) {
        if (screen.state == 1 || screen.state == 8) return
        if (screen.state < 4 || screen.state >= 6) return
        screen.onPause()
        screen.state = 6
    }

    /** Pauses the screen if needed, then stops it. */
    fun stopScreen(screen: Screen) {
        if (screen.state == 1 || screen.state == 8) return
        if (screen.state == 7) return
        // A paused screen (6) skips onPause. States 4 and 5 are paused first. A screen that never
        // started (2, 3) is left as it is.
        if (screen.state < 4) return
        if (screen.state < 6) pauseScreen(screen)
        screen.onStop()
        screen.state = 7
    }
}
