/*
 * Shows a list of image URLs in an ImageZoomScreenView and lets the user share or download the
 * page currently shown. The view is built lazily on first use, and installInsetsListener wires its
 * callbacks, so the share button opens a picker whose two choices both call saveImage. saveImage
 * runs on an IO coroutine and either writes a cache file and opens a share chooser, or inserts a
 * MediaStore row and writes the image into it. Each outcome switches to the main thread to clear
 * the loading flag and show a Snackbar, and onDestroy cancels a running save.
 */
package app.imageviewer

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import app.core.AppConfig
import app.core.ImageSaver
import app.main.StringIds
import app.util.DeviceUtils
import app.util.getStringResource
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.fentevex.base.screens.base.DeferredActionScreen

open class ImageViewerScreen(
    private var imageUrls : List<String>,
    private val imageUrlToStartOn: String = imageUrls.first(),
    private val showPageIndicator: Boolean = true,
    private val showShareButton: Boolean = false
): DeferredActionScreen() {

    /**
     * Wraps the single URL in a one-element list and hides the page indicator, since there is only
     * one page.
     */
    constructor(imageUrl: String,
                showShareButton: Boolean = false
    ): this(listOf(imageUrl), showPageIndicator = false, showShareButton = showShareButton)

    /**
     * Lazy so createView, the callback wiring and saveImage all share one view instance, created
     * on the first getImageView call.
     */
    private val viewLazy = lazy { createImageView() }

    /**
     * Holds the running save so onDestroy can cancel it; each save overwrites it, so only the
     * latest one is cancelled.
     */
    private var job: Job? = null

    init {
        visibility2 = DeferredActionScreen.Visibility.GONE
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        getImageView().imageUrls = imageUrls
        getImageView().onBackButtonClicked = {
            parentContainer?.pop()
        }
        getImageView().showPageIndicator = showPageIndicator
        getImageView().showShareButton = showShareButton
        getImageView().onShareButtonClicked = {
            getImageView().showingSharePickerBottomSheet = true
        }
        // Share and download differ only in the flag passed to saveImage.
        getImageView().onSharePickerShareClicked = {
            saveImage(true)
        }
        getImageView().onSharePickerDownloadClicked = {
            saveImage(false)
        }
    }

    override fun onPause() {
        super.onPause()
        getImageView().alertHandler = null
    }

    override fun createView(): ImageZoomScreenView {
        return getImageView()
    }

    protected fun getImageUrls(): List<String> {
        return imageUrls
    }

    /**
     * Open so subclasses can supply their own view; every access in this class goes through here.
     */
    protected open fun getImageView(): ImageZoomScreenView {
       return viewLazy.value
    }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }

    private fun createImageView(): ImageZoomScreenView {
        // find index based on image url
        val index = imageUrls.indexOfFirst { str -> str == imageUrlToStartOn }
        return ImageZoomScreenView(context, this, index)
    }

    private val imageSaver = ImageSaver()

    private fun saveImage(share: Boolean) {
        getImageView().loading = true
        // GlobalScope ties the coroutine to no lifecycle, so stopping it depends on job and
        // onDestroy.
        job = GlobalScope.launch(Dispatchers.IO) {
            try {
                if (share) {

                    val file: File

                    val dataDir = File(context.cacheDir, "imagepicker")
                    dataDir.mkdirs()
                    // createTempFile gives a unique name per save; deleteOnExit only removes it
                    // when the process's JVM exits.
                    val f = File.createTempFile("tmp", ".jpg", dataDir)
                    f.deleteOnExit()
                    // The URL is chosen from the page shown when the coroutine runs, not when the
                    // button was tapped.
                    val imageUrl = getImageUrls()[getImageView().currentPage]
                    file = imageSaver.saveImageToFile(context, imageUrl, f)

                    withContext(Dispatchers.Main) {
                        getImageView().loading = false

                        val uri = FileProvider.getUriForFile(activity, AppConfig.settings.applicationId() + ".fileprovider", file)

                        ShareCompat.IntentBuilder(context)
                            .setType("image/jpg")
                            .addStream(uri).startChooser()
                    }
                }
                else {

                    val uri: Uri?

                    val resolver = context.contentResolver

                    // From Q on, the primary external volume is used; older versions use the
                    // legacy external images URI.
                    val audioCollection =
                        if (DeviceUtils.isQOrLater()) MediaStore.Images.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY
                        )
                        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                    val title = getStringResource(context, StringIds.saveFolderName)

                    // On Q and later the image goes under Pictures/<save folder> and stays pending
                    // until written. DATE_ADDED and DATE_MODIFIED take seconds while DATE_TAKEN
                    // takes milliseconds, so now = 5250 stores 5 and 5250.
                    val songDetails = ContentValues().apply {
                        if (DeviceUtils.isQOrLater()) {
                            put(
                                MediaStore.Images.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + "/" + title
                            )
                        }
                        put(MediaStore.Images.Media.DISPLAY_NAME, "${title}_${UUID.randomUUID()}.jpg")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                        if (DeviceUtils.isQOrLater()) put(MediaStore.Images.Media.IS_PENDING, 1)
                        val now = System.currentTimeMillis()
                        put(MediaStore.Images.ImageColumns.DATE_ADDED, now/1000)
                        put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now/1000)
                        put(MediaStore.Images.ImageColumns.DATE_TAKEN, now)
                    }

                    val songContentUri = resolver.insert(audioCollection, songDetails)
                    uri = songContentUri

                    if (uri != null) {
                        val imageUrl = getImageUrls()[getImageView().currentPage]
                        // A failed write deletes the inserted row so no empty entry is left, then
                        // rethrows to the outer handler.
                        try {
                            imageSaver.saveImageToUri(context, imageUrl, uri)
                        } catch (e: Throwable) {
                            resolver.delete(uri, null, null)
                            throw e
                        }
                    }
                    else {
                        // A null insert result is reported through the generic error path below.
                        throw NullPointerException("imageUri is null")
                    }

                    // Clearing IS_PENDING publishes the finished image to other apps.
                    if (DeviceUtils.isQOrLater()) {
                        songDetails.clear()
                        songDetails.put(MediaStore.Images.Media.IS_PENDING, 0)
                        resolver.update(uri, songDetails, null, null)
                    }

                    withContext(Dispatchers.Main) {
                        getImageView().loading = false

                        Snackbar.make(getImageView(), StringIds.imageSavedMessage, Snackbar.LENGTH_LONG)
                            .setAction(StringIds.viewImageAction) {
                                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                                    // NEW_TASK lets startActivity start from context even if it
                                    // is not an Activity.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }.show()
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from onDestroy is not shown as a save error.
                throw e
            } catch (e: Exception) {
                e.printStackTrace()
                // Starts a separate main-thread coroutine to clear the loading flag and show the
                // error.
                GlobalScope.launch(Dispatchers.Main) {
                    getImageView().loading = false

                    Snackbar.make(getImageView(), StringIds.imageSaveErrorMessage, Snackbar.LENGTH_LONG).show()
                }
            } finally {
                // Runs after success, failure and cancellation alike.
                job = null
            }
        }
    }
}
