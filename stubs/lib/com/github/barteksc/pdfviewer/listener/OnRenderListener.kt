// Stands in for android-pdf-viewer's OnRenderListener (com.github.barteksc), which no registry here serves.
package com.github.barteksc.pdfviewer.listener

fun interface OnRenderListener {
    fun onInitiallyRendered(nbPages: Int)
}
