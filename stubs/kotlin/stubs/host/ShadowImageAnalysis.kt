// Stands in for the camera (host: camera): Robolectric has none, so the analyzer the app sets on its
// ImageAnalysis is kept here, and QrCameraFrames hands it frames (the driver's `scan`).
package stubs.host

import androidx.camera.core.ImageAnalysis
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        ShadowImageAnalysis.analyzer = analyzer
    }

    companion object {
        /** The analyzer of the scan screen that is open, if any. */
        @JvmStatic
        var analyzer: ImageAnalysis.Analyzer? = null
    }
}
