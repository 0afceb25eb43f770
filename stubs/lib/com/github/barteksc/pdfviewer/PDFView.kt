// Stands in for android-pdf-viewer's PDFView (com.github.barteksc), which no registry here serves:
// only the members the app calls. It reads the downloaded file instead of drawing it: a file that
// is a PDF reports its page count as rendered, anything else reports an error.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import java.io.File
import java.io.IOException

class PDFView(context: Context, set: AttributeSet?) : View(context, set) {

    /** The number of pages of the loaded document; 0 while none is loaded. */
    var pageCount = 0
        private set
    var isSwipeEnabled = true
        private set
    var isSwipeVertical = true
        private set
    var spacingPx = 0
        private set

    fun fromFile(file: File?) = Configurator(file)

    /** Drops the loaded document. */
    fun recycle() {
        pageCount = 0
    }

    inner class Configurator(private val file: File?) {
        private var swipe = true
        private var horizontal = false
        private var spacing = 0
        private var onRender: OnRenderListener? = null
        private var onError: OnErrorListener? = null

        fun enableSwipe(enable: Boolean) = apply { swipe = enable }
        fun swipeHorizontal(horizontal: Boolean) = apply { this.horizontal = horizontal }
        fun spacing(spacing: Int) = apply { this.spacing = spacing }
        fun onRender(listener: OnRenderListener) = apply { onRender = listener }
        fun onError(listener: OnErrorListener) = apply { onError = listener }

        fun load() {
            isSwipeEnabled = swipe
            isSwipeVertical = !horizontal
            spacingPx = spacing
            try {
                val bytes = file?.readBytes() ?: throw IOException("No file")
                val text = String(bytes, Charsets.ISO_8859_1)
                if (!text.startsWith("%PDF")) throw IOException("Not a PDF file")
                pageCount = Regex("/Type\\s*/Page(?!s)").findAll(text).count().coerceAtLeast(1)
                post { onRender?.onInitiallyRendered(pageCount) }
            } catch (e: IOException) {
                pageCount = 0
                post { onError?.onError(e) }
            }
        }
    }
}
