/*
 * Holds an update-check result, defaulting to no update available.
 */
package app.push

data class AppUpdate(
    var isUpdateAvailable: Boolean = false,
    var forceUpdate: Boolean = false,
    var dialogTitle: String = "",
    var dialogText: String = "",
    var appStoreUrl: String? = null
)
