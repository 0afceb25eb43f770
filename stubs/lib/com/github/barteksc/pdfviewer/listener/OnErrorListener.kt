// Stands in for android-pdf-viewer's OnErrorListener (com.github.barteksc), which no registry here serves.
package com.github.barteksc.pdfviewer.listener

fun interface OnErrorListener {
    fun onError(t: Throwable)
}
