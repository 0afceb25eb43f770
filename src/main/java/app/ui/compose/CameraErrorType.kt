/*
 * Two kinds of camera failure: no camera available, or startup error.
 */
package app.ui.compose

enum class CameraErrorType {
    NoCameraAvailable,
    CameraStartupError
}
