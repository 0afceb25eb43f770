/*
 * Gets an image for the app in one of two ways: by capturing a photo with the camera into a
 * private file shared through a FileProvider, or by picking one from the gallery. It can also
 * re-encode any image Uri into a downscaled JPEG file. launchCameraWithPermission checks the
 * CAMERA permission, registers a one-shot permission launcher when it is missing, and on the
 * result either opens the camera or builds a dialog for the caller to show. Results arrive in the
 * activity's onActivityResult, which must forward them to handleActivityResult on this same
 * instance, because photoFile carries the capture target across that round trip.
 */
package app.core

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.compose.extensions.clearDirectory
import app.main.StringIds
import app.util.IntentUtils
import app.util.closeQuietly
import app.util.getStringResource
import app.util.hasAllPermissionsOrRationale
import app.util.isPermissionGranted
import coil3.ImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.toBitmap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ImagePicker {

    /**
     * These request codes go to startActivityForResult, and handleActivityResult matches on them,
     * so they must not clash with other request codes the host activity uses.
     */
    private val requestCamera = 9375
    private val requestPick = 8354

    /**
     * Target file of the current camera capture. launchCamera sets it, deleteCurrentPhoto clears
     * it, and handleActivityResult reads it.
     */
    private var photoFile: File? = null
    /**
     * The currently registered permission launcher, kept so it can be unregistered after its
     * single result.
     */
    private var launcher: ActivityResultLauncher<String>? = null

    private val cameraPermission = Manifest.permission.CAMERA
    private val cameraPermissions = arrayOf(cameraPermission)

    /**
     * Unregistering before the callback makes each registration serve exactly one request, so a
     * retry started from inside the callback registers a fresh launcher.
     */
    private fun finishCallback(callback: (Boolean) -> Unit, granted: Boolean) {
        unregisterLauncher()
        callback(granted)
    }

    private fun createImageFile(context: Context): File {
        // A random UUID name gives every capture or fetch its own file, so results never overwrite
        // each other; createNewFile leaves it empty.
        val file = File(getImageDir(context), "ImagePickerPhoto_${UUID.randomUUID()}.jpg")
        file.createNewFile()
        return file
    }

    private fun getImageDir(context: Context): File {
        // Every file from createImageFile lives in this filesDir subfolder, created on demand, so
        // clearImageDir can empty it in one step.
        return File(context.filesDir, "imagepicker").apply { mkdirs() }
    }

    /**
     * Launches the camera if the permission is granted, otherwise hands a dialog
     * asking for the camera permission to [permissionNotGranted].
     */
    private fun requestCameraPermission(
        activity: AppCompatActivity,
        permissionNotGranted: (AlertDialog) -> Unit,
        granted: Boolean
    ) {
        // If the permission request succeeded, the camera opens right away and no dialog is built.
        if (activity.isPermissionGranted(cameraPermission)) {
            launchCamera(activity)
            return
        }

        val dialog = AlertDialog().apply {
            setText(getStringResource(activity, StringIds.cameraPermissionText))
            setTitle(getStringResource(activity, StringIds.cameraPermissionTitle))

            // When hasAllPermissionsOrRationale is true for the camera permission, the confirm
            // button restarts the permission flow; when it is false, the button opens the app
            // settings page instead.
            if (activity.hasAllPermissionsOrRationale(cameraPermissions)) {
                setConfirmButton(getStringResource(activity, StringIds.cameraPermissionAllow)) {
                    retryRequest(activity, permissionNotGranted)
                }
            } else {
                setConfirmButton(getStringResource(activity, StringIds.openSettings)) {
                    openAppSettings(activity)
                }
            }

            setCancelButton(getStringResource(activity, StringIds.cancel))
        }
        // The dialog is only built here; showing it is up to permissionNotGranted.
        permissionNotGranted(dialog)
    }

    private fun retryRequest(activity: AppCompatActivity, permissionNotGranted: (AlertDialog) -> Unit) {
        launchCameraWithPermission(activity, permissionNotGranted)
    }

    private fun openAppSettings(activity: AppCompatActivity) {
        IntentUtils.openAppSettings(activity)
    }

    /**
     * Registers a launcher that requests the camera permission and launches it right away.
     */
    fun registerPermissionLauncher(activity: AppCompatActivity, callback: (Boolean) -> Unit) {
        // Registering on activityResultRegistry directly works after the activity has started,
        // unlike registerForActivityResult, but it must be unregistered by hand, which
        // finishCallback does.
        launcher = activity.activityResultRegistry.register(
            "imagePicker",
            ActivityResultContracts.RequestPermission()
        ) { finishCallback(callback, it) }.apply {
            launch(cameraPermission)
        }
    }

    /**
     * Decodes the image at uri with Coil at a target size of 1800 by 1800, with every cache
     * disabled so each call reads the source again. It then writes the bitmap as a JPEG into a new
     * file in the image folder and returns that file.
     */
    suspend fun fetchImageToFile(context: Context, uri: Uri): File {
        val request = ImageRequest.Builder(context)
            .data(uri)
            .size(1800, 1800)
            .build()
        val loader = ImageLoader.Builder(context)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.DISABLED)
            .build()
        // If decoding yields no image, an IllegalStateException goes to the caller and no file is
        // created.
        val bitmap = loader.execute(request).image?.toBitmap() ?: throw IllegalStateException("Drawable should not be null")
        val file = createImageFile(context)
        bitmap.saveToFile(file)
        return file
    }

    /**
     * @return true if the device has a camera, else false.
     */
    fun hasCamera(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Call this from [AppCompatActivity.onActivityResult].
     *
     * @param handleImage will be called on success with a Uri to the new image.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, handleImage: (Uri?) -> Unit) {
        // A non-OK result, such as a cancelled capture, is ignored; the empty photo file stays
        // until deleteCurrentPhoto or clearImageDir removes it.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                requestCamera -> {
                    // The camera wrote into photoFile, so the intent is not read, and the caller
                    // gets a file Uri rather than the FileProvider one; with no pending file,
                    // nothing is reported.
                    val photoFile = photoFile ?: return
                    handleImage(Uri.fromFile(photoFile))
                }
                requestPick -> {
                    // The gallery returns the chosen image's Uri in the intent data; a missing Uri
                    // is dropped without a callback.
                    val uri = intent?.data
                    if (uri != null) {
                        handleImage(uri)
                    }
                }
            }
        }
    }

    /**
     * Launches the camera. Keep track of the resulting photo's [Uri] by calling [handleActivityResult] in [onActivityResult].
     */
    fun launchCamera(activity: AppCompatActivity) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // The file must exist before launch because the camera app writes into it through the
            // content Uri.
            photoFile = createImageFile(activity)
            // The authority must match a FileProvider declared for this application id, or
            // getUriForFile fails.
            val authority = "${AppConfig.settings.applicationId()}.fileprovider"
            val photoFile = photoFile!!
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, authority, photoFile))
            // These flags let the camera app read and write the content Uri it receives.
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivityForResult(captureIntent, requestCamera)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            // When no camera activity exists, the empty file just created is deleted and photoFile
            // is cleared.
            deleteCurrentPhoto()
        }
    }

    fun launchCameraWithPermission(activity: AppCompatActivity, permissionNotGranted: (AlertDialog) -> Unit) {
        if (!activity.isPermissionGranted(cameraPermission)) {
            registerPermissionLauncher(activity) { requestCameraPermission(activity, permissionNotGranted, it) }
        } else {
            launchCamera(activity)
        }
    }

    /**
     * Picks an image from the gallery. Keep track of the resulting photo's [Uri] by calling [handleActivityResult] in [onActivityResult].
     */
    fun pickFromGallery(activity: Activity) {
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        try {
            activity.startActivityForResult(pickIntent, requestPick)
        } catch (e: ActivityNotFoundException) {
            // When no gallery app exists, the failure is only logged and no callback follows.
            e.printStackTrace()
        }
    }

    fun clearImageDir(context: Context) {
        getImageDir(context).clearDirectory()
    }

    /**
     * Deletes the photo file created for the camera, if any.
     */
    fun deleteCurrentPhoto() {
        photoFile?.delete()
        photoFile = null
    }

    fun unregisterLauncher() {
        launcher?.unregister()
        launcher = null
    }

    suspend fun Bitmap.saveToFile(file: File) {
        coroutineScope {
            // Three places share this stream: the cancellation handler, the IO worker and the
            // finally block. Each one that closes it sets it to null, so it is closed at most
            // once.
            var outputStream: FileOutputStream? = FileOutputStream(file)
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    continuation.invokeOnCancellation {
                        outputStream?.closeQuietly()
                        outputStream = null
                    }
                    // Compression runs on the IO dispatcher as a child of coroutineScope, at JPEG
                    // quality 80, and resumes the continuation with success or with the thrown
                    // exception.
                    launch(Dispatchers.IO) {
                        try {
                            val stream = outputStream ?: error("FileOutputStream should not be null right now")
                            compress(Bitmap.CompressFormat.JPEG, 80, stream)
                            continuation.resume(Unit)
                        } catch (e: Exception) {
                            continuation.resumeWithException(e)
                        }
                    }
                }
            } finally {
                // Closes the stream after normal completion or a failure if cancellation has not
                // already done so.
                outputStream?.closeQuietly()
                outputStream = null
            }
        }
    }
}
