/*
 * Empties a directory by deleting its direct entries, printing any exception rather than throwing
 * it.
 */
package app.compose.extensions

import java.io.File

fun File.clearDirectory() {
    try {
        if (exists() && isDirectory) {
            listFiles().forEach { file ->
                file.delete()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
