/*
 * Reports a Coil image request's success into a Compose MutableState so a composable can hide its
 * loading spinner; start, cancel and error leave it unchanged.
 */
package dating.swipe

import androidx.compose.runtime.MutableState
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class ImageLoadListener(private val loaded: MutableState<Boolean>) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {
    }

    override fun onCancel(request: ImageRequest) {
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        loaded.value = true
    }
}
