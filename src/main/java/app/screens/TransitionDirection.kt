package app.screens

/**
 * FORWARD shows a new screen above the current one; BACKWARD returns to a screen beneath it.
 */
enum class TransitionDirection {
    FORWARD, BACKWARD
}
