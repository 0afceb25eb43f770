/*
 * Shows a PDF on a screen that downloads it with auth headers on first resume and renders the kept
 * temp file on later resumes. The request field holds the download in flight so it can be
 * cancelled on stop, on destroy or before a new download. The pdfFile field holds the downloaded
 * file. Download and render failures both end in the same alert, whose retry downloads the file
 * again.
 */
package app.pdf

import android.content.Intent
import app.core.AlertDialog
import app.main.StringIds
import app.util.Logger
import app.util.getStringResource
import app.util.IntentUtils
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.DeferredActionScreen.Visibility
import java.io.File

/**
 * The download carries the app's auth headers; shareable defaults to the opposite of
 * cacheEnabled.
 */
class PdfViewerScreen(
    private val title: String,
    private val pdfUrl: String,
    private val cacheEnabled: Boolean = false,
    private val shareable: Boolean = !cacheEnabled,
) : DeferredActionScreen() {

    override val view by lazy { PdfViewerScreenView(context, this) }
    private var request: NetworkRequest? = null
    /**
     * Stays null until a download succeeds; once it is set, onResume renders this file instead of
     * downloading again.
     */
    private var pdfFile: File? = null

    init {
        visibility = Visibility.GONE
    }

    override fun onStop() {
        super.onStop()

        // A download still running at stop is dropped, but pdfFile stays null, so the next
        // onResume requests it again; recycle frees the rendered PDF, which loadPdf rebuilds from
        // pdfFile on resume.
        request?.cancel()
        view.pdfView.recycle()
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    override fun onResume() {
        super.onResume()

        if (pdfFile != null) {
            loadPdf()
        } else {
            requestPdf()
        }
    }

    override fun onPause() {
        super.onPause()
        view.alertHandler = null
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        view.title = title
        view.onBackButtonClicked = {
            parentContainer?.pop()
        }

        // Sharing sends the URL as plain text, not the downloaded file; with the defaults,
        // cacheEnabled is false, so shareable is true.
        view.shareButtonVisible = shareable
        view.onShareButtonClicked = {
            if (shareable) {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, this.pdfUrl)
                IntentUtils.startIntent(context, Intent.createChooser(share, getStringResource(context, StringIds.shareChooserTitle)))
            }
        }

        // Show tab bar only when visibility != gone
        view.tabBarVisible = this.visibility != Visibility.GONE

        view.onPdfLoadSuccess = {
            view.loading = false
        }
        view.onPdfLoadError = {
            showErrorAlert()
        }
    }

    private fun requestPdf() {
        // Cancelling first keeps a retry from leaving two downloads that could both set pdfFile
        // and call loadPdf.
        request?.cancel()
        view.loading = true

        // Passing true adds the app user and auth headers; the download starts as soon as this
        // object is built.
        request = PdfDownloadRequest(this.pdfUrl, true, {
            view.loading = false
            pdfFile = it
            loadPdf()
        }, {
            Logger.error("request error")
            showErrorAlert()
        })
    }

    private fun showErrorAlert() {
        view.loading = false
        view.alertHandler = (
            AlertDialog().apply {
                text = (
                    getStringResource(context, StringIds.errorMessage)
                )
                title = (
                    getStringResource(context, StringIds.errorTitle)
                )
                setConfirmButton(
                    getStringResource(context, StringIds.retry)
                ) {
                    // Retry always downloads again, even when the failure came from rendering an
                    // already downloaded file.
                    requestPdf()
                }
                setCancelButton(
                    getStringResource(context, StringIds.cancel)
                ) {
                    parentContainer?.pop()
                }
            }
        )
    }

    private fun loadPdf() {
        view.loading = true
        // The spinner set above stays on until the first render or until an error hands off to
        // showErrorAlert.
        view.pdfView
            .fromFile(pdfFile)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .spacing(10)
            .onRender {
                view.loading = false
            }
            .onError {
                it.printStackTrace()
                showErrorAlert()
            }
            .load()
    }

    override fun createView(): PdfViewerScreenView {
        return view
    }
}
