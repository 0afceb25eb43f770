package app.core

/**
 * The app's cache folder: shared and picked images, downloads for viewing. It holds nothing that
 * must outlive a start, so the splash empties it before the startup requests run.
 */
object AppCache {
    fun clear() {
        AppContextProvider.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
