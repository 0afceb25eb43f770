// Stands in for the camera (host: camera): Robolectric has no camera service, so CameraX can't start here.
// The provider starts without one, says the back camera is there and binds nothing; frames come from QrCameraFrames.
package stubs.host

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.content.Context

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun initAsync(context: Context): ListenableFuture<Void?> = Futures.immediateFuture(null)

    @Implementation
    fun hasCamera(cameraSelector: CameraSelector) = true

    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera? = null

    @Implementation
    fun unbindAll() {}
}
